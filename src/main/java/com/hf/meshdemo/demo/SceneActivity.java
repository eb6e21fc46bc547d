/*
 * Screen with six scene slots, each having a load button and an edit button wired in onCreate.
 * Load asks the mesh manager to restore that scene number and shows a long toast. Edit opens
 * DevSelectActivity with a "type" extra of "scene" and an "id" extra holding the slot number.
 */
package com.hf.meshdemo.demo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.hf.meshdemo.R;
import com.hf.meshdemo.mesh.AppManager;

public class SceneActivity extends BaseMeshActivity {

    /**
     * The toast is shown right after the call, without checking any result from the restore.
     */
    private void sceneLoadClicked(int sceneId) {
        AppManager.getInstance().doRestoreScene(sceneId);
        Toast ts = Toast.makeText(getBaseContext(), "场景" + sceneId +"已启用!", Toast.LENGTH_LONG);
        ts.show();
    }

    /**
     * The id is stored as an int extra, so a reader must fetch it as an int; "type" tells the
     * receiving screen which kind of edit this is.
     */
    private void sceneEditClicked(int sceneId) {
        Intent intent = new Intent(this, DevSelectActivity.class);
        intent.putExtra("type", "scene");
        intent.putExtra("id", sceneId);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene);

        // Load buttons 1 to 6 each pass their own slot number; a new slot needs its layout button
        // and a matching listener here.
        Button btn1 = (Button)this.findViewById(R.id.btn_load_1);
        btn1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sceneLoadClicked(1);
            }
        });

        Button btn2 = (Button)this.findViewById(R.id.btn_load_2);
        btn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sceneLoadClicked(2);
            }
        });

        Button btn3 = (Button)this.findViewById(R.id.btn_load_3);
        btn3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sceneLoadClicked(3);
            }
        });

        Button btn4 = (Button)this.findViewById(R.id.btn_load_4);
        btn4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sceneLoadClicked(4);
            }
        });

        Button btn5 = (Button)this.findViewById(R.id.btn_load_5);
        btn5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sceneLoadClicked(5);
            }
        });

        Button btn6 = (Button)this.findViewById(R.id.btn_load_6);
        btn6.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sceneLoadClicked(6);
            }
        });

        // Edit buttons use the same numbering as the load buttons, so edit N and load N address
        // the same scene.
        Button btnEdit1 = (Button)this.findViewById(R.id.btn_edit_1);
        btnEdit1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sceneEditClicked(1);
            }
        });

        Button btnEdit2 = (Button)this.findViewById(R.id.btn_edit_2);
        btnEdit2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sceneEditClicked(2);
            }
        });

        Button btnEdit3 = (Button)this.findViewById(R.id.btn_edit_3);
        btnEdit3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sceneEditClicked(3);
            }
        });

        Button btnEdit4 = (Button)this.findViewById(R.id.btn_edit_4);
        btnEdit4.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sceneEditClicked(4);
            }
        });

        Button btnEdit5 = (Button)this.findViewById(R.id.btn_edit_5);
        btnEdit5.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sceneEditClicked(5);
            }
        });

        Button btnEdit6 = (Button)this.findViewById(R.id.btn_edit_6);
        btnEdit6.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sceneEditClicked(6);
            }
        });
    }

    /**
     * Adds nothing to the base behavior; the scene buttons hold no state to refresh.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Likewise only defers to the base class; nothing is paused or saved here.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }
}
