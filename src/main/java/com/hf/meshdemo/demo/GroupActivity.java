/*
 * Shows the saved groups from AppConfig and opens other screens for them: DevSelectActivity to
 * create or edit a group's members, and DevColorLampActivity to control a group's devices.
 * groupList is filled from getGroupSaveList in onCreate and rebuilt in onResume. GroupAdapter
 * holds that same list, so setting the adapter again in onResume shows groups added or changed in
 * DevSelectActivity after it returns.
 */
package com.hf.meshdemo.demo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.hf.meshdemo.R;
import com.hf.meshdemo.mesh.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class GroupActivity extends BaseMeshActivity {
    private ListView listView;
    private GroupAdapter groupAdapter;
    private Button btnAddGroup;

    private List<MGroup> groupList = new ArrayList<MGroup>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);

        btnAddGroup = (Button) findViewById(R.id.btn_add_group);
        btnAddGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupActivity.this, DevSelectActivity.class);
                intent.putExtra("type", "group");
                // A new group uses an unused address from AppConfig; only values from 1 to 120
                // open the editor, otherwise the tap does nothing.
                int gaddr = AppConfig.getInstance().getNotusedGaddr();
                if(gaddr>0 && gaddr<=120) {
                    intent.putExtra("id", gaddr);
                    // The default name is the address as text, so address 5 is named "5" until the
                    // user edits it.
                    intent.putExtra("name", "" + gaddr);
                    startActivity(intent);
                }
            }
        });

        //get group list
        List<AppConfig.GroupSave> gsList = AppConfig.getInstance().getGroupSaveList();
        for(int i=0; i<gsList.size(); i++){
            AppConfig.GroupSave gs = gsList.get(i);
            MGroup mg = new MGroup(gs.gName, gs.gaddr);
            groupList.add(mg);
        }

        //init listView
        listView = (ListView) findViewById(R.id.listView_group_list);
        groupAdapter = new GroupAdapter(GroupActivity.this, groupList);
        listView.setAdapter(groupAdapter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Empties the list in place so the adapter keeps its reference to it.
        while(groupList.size() >0){
            groupList.remove(0);
        }

        List<AppConfig.GroupSave> gsList = AppConfig.getInstance().getGroupSaveList();
        for(int i=0; i<gsList.size(); i++){
            AppConfig.GroupSave gs = gsList.get(i);
            MGroup mg = new MGroup(gs.gName, gs.gaddr);
            groupList.add(mg);
        }
        // Setting the adapter again makes the ListView redraw from the refilled list.
        listView.setAdapter(groupAdapter);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * One row: a group's display name and its group address.
     */
    class MGroup{
        String name;
        int groupId;
        MGroup(String name, int groupId){
            this.name = name;
            this.groupId = groupId;
        }
    }

    private class GroupAdapter extends BaseAdapter {

        private Context context;
        private List<MGroup> groups;

        /**
         * Keeps the activity's list itself, so later changes to groupList show up on the next
         * redraw.
         */
        public GroupAdapter(Context context, List<MGroup> devices) {
            this.context = context;
            this.groups = devices;
        }

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public MGroup getItem(int i) {
            return groups.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        private class ViewHolder {
            private TextView titleTextView;
            private Button btnCtrl;
            private Button btnEdit;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final ViewHolder viewHolder;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.group_item, null);
                viewHolder = new ViewHolder();
                viewHolder.titleTextView = (TextView) view.findViewById(R.id.tv_group_name);
                viewHolder.btnCtrl = (Button) view.findViewById(R.id.btn_group_ctrl);
                viewHolder.btnEdit = (Button) view.findViewById(R.id.btn_group_edit);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final MGroup group = getItem(i);

            viewHolder.titleTextView.setText(group.name);
            viewHolder.btnCtrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GroupActivity.this, DevColorLampActivity.class);
                    // The group's stored node addresses are packed into a DevCtrl and passed to
                    // the lamp control screen.
                    List<Integer> naddrList = AppConfig.getInstance().getGroupAddrList(group.groupId);
                    intent.putExtra("DevCtrl", new DevCtrl(naddrList));
                    startActivity(intent);
                }
            });
            viewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same extras as creating a group, but with the existing id and name,
                    // so DevSelectActivity preselects the group's current members.
                    Intent intent = new Intent(GroupActivity.this, DevSelectActivity.class);
                    intent.putExtra("type", "group");
                    intent.putExtra("id", group.groupId);
                    intent.putExtra("name", ""+group.name);
                    startActivity(intent);
                }
            });

            return view;
        }
    }

}
