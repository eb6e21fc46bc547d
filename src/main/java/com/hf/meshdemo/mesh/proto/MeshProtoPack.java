/*
 * Builds the byte arrays for mesh commands, each a fresh array sized to its layout, with
 * multi-byte numbers written little-endian. Management commands start with FLAG_MESH_MANAGE and a
 * command code. Lamp commands start with either a three-byte address header (flag, address type,
 * one-byte address) or a sixteen-byte header holding a device bitmap, followed by an opcode and
 * its values. Each public lamp builder pairs a header helper with a shared body helper, so the
 * single and multi forms carry the same body. Bytes that are not written stay zero.
 */
package com.hf.meshdemo.mesh.proto;

import android.util.Log;

import com.hf.meshdemo.mesh.util.MeshUtil;

import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MeshProtoPack {


  /**
   * Writes the low 16 bits of val little-endian at pos and returns the next free index, so 0x1001
   * becomes 0x01, 0x10.
   */
  private static int convt2Byte(int val,@NotNull byte b[],int pos){
    b[pos++] = (byte) (val & 0xff);
    b[pos++] = (byte) ((val >> 8) & 0xff);
    return pos;
  }

  /**
   * Same as convt2Byte but with four bytes; bits above 32 are dropped.
   */
  private static int convt4Byte(long val,@NotNull byte b[],int pos){
    b[pos++] = (byte) (val & 0xff);
    b[pos++] = (byte) ((val>>8)  & 0xff);
    b[pos++] = (byte) ((val>>16) & 0xff);
    b[pos++] = (byte) ((val>>24) & 0xff);
    return pos;
  }

  @NotNull
  public static byte[] cmdSearch() {
    byte[] b= new byte[2+2];
    int pos=0;
    b[pos++] = MeshProto.FLAG_MESH_MANAGE;
    b[pos++] = MeshProto.MAN_CMD_CODE_SEARCH;
    pos = convt2Byte(MeshProto.factoryId, b, pos);
    return b;
  }

  @Contract(pure = true)
  @NotNull
  public static byte[] cmdGetDeviceList(int devtype, int fridx) {
    byte[] b = new byte[4];
    b[0] = MeshProto.FLAG_MESH_MANAGE;
    b[1] = MeshProto.MAN_CMD_CODE_GET_DEVLIST;
    b[2] = (byte) (devtype & 0xff);
    b[3] = (byte) (fridx & 0xff);
    return b;
  }

  @Nullable
  public static byte[] cmdAddDevice(String mac,int meshId,int mkey,long atime,int naddr) {
    int pos=0;
    byte[] b = new byte[1+1+2+1+6+2+4];
    b[pos++] = MeshProto.FLAG_MESH_MANAGE;
    b[pos++] = MeshProto.MAN_CMD_CODE_ADD_DEV;
    pos = convt2Byte(meshId, b, pos);
    b[pos++] = (byte) (naddr&0xff);
    byte[] bmac = MeshUtil.macToByte(mac);
    if (bmac!=null){
      System.arraycopy(bmac, 0, b, pos, 6);
      pos+=6;
      pos = convt2Byte(mkey, b, pos);
      // Only atime/1000 is sent, so 1500 becomes 1.
      pos = convt4Byte(atime/1000, b, pos);
    }else{
      Log.i("ProtoPack","bmac=null");
      return null;
    }
    return b;
  }

  @Nullable
  public static byte[] cmdDelDevice(String mac,long atime,int naddr) {
    Log.i("MESH::","cmdDelDevice mac="+mac+",naddr="+naddr);
    int pos=0;
    byte[] b = new byte[1+1+1+6+4];
    b[pos++] = MeshProto.FLAG_MESH_MANAGE;
    b[pos++] = MeshProto.MAN_CMD_CODE_DEL_DEV;
    b[pos++] = (byte) (naddr&0xff);
    byte[] bmac = MeshUtil.macToByte(mac);
    if (bmac!=null){
      System.arraycopy(bmac, 0, b, pos, 6);
      pos+=6;
      pos = convt4Byte(atime/1000, b, pos);
    }else{
      return null;
    }
    return b;
  }

  /**
   * Fills the first three bytes of b and returns 3, the index where the opcode goes.
   */
  private static int cmdAddrCtrlHead(@NotNull byte[] b,byte atype,int naddr){
    int pos=0;
    b[pos++] = MeshProto.FLAG_ADDR_CTRL;
    b[pos++] = atype;
    b[pos++] = (byte) (naddr&0xff);
    return pos;
  }

  // Set the members of a group from a 15-byte device bitmap
  @NotNull
  public static byte[] cmdEditGroup(int gaddr,byte[] bitmap) {
    int pos=0;
    byte[] b = new byte[1+1+1+1+1+15];
    // Addressed to device 0xff with opcode 6. The bitmap must hold at least 15 bytes, or arraycopy
    // throws.
    pos = cmdAddrCtrlHead(b,(byte)MeshProto.ADDRTYPE_DEVICE,0xff);
    b[pos++] = 6;
    b[pos++] = (byte)(gaddr & 0xff);
    System.arraycopy(bitmap, 0, b, pos, 15);
    return b;
  }

  // Set the members of a scene from a 15-byte device bitmap
  @NotNull
  public static byte[] cmdEditScene(int saddr,byte[] bitmap) {
    int pos=0;
    byte[] b = new byte[1+1+1+1+1+15];
    // Same layout as cmdEditGroup, with opcode 7.
    pos = cmdAddrCtrlHead(b,(byte)MeshProto.ADDRTYPE_DEVICE,0xff);
    b[pos++] = 7;
    b[pos++] = (byte)(saddr & 0xff);
    System.arraycopy(bitmap, 0, b, pos, 15);
    return b;
  }

  @NotNull
  public static byte[] cmdAddScene(int saddr,int daddr) {
    byte[] b = new byte[1+1+1+1+1+1];
    int pos=cmdAddrCtrlHead(b,(byte)MeshProto.ADDRTYPE_DEVICE,daddr);
    b[pos++] = 10;
    b[pos++] = (byte)(saddr&0xff);
    b[pos++] = 1;
    return b;
  }

  @NotNull
  public static byte[] cmdDelScene(int saddr,int daddr) {
    byte[] b = new byte[1+1+1+1+1+1];
    int pos=cmdAddrCtrlHead(b,(byte)MeshProto.ADDRTYPE_DEVICE,daddr);
    b[pos++] = 10;
    b[pos++] = (byte)(saddr&0xff);
    b[pos++] = 0;
    return b;
  }

  @NotNull
  public static byte[] cmdRestoreScene(int saddr) {
    byte[] b = new byte[1+1+1+1];
    int pos=cmdAddrCtrlHead(b,(byte)MeshProto.ADDRTYPE_SCENE,saddr);
    b[pos++] = 8;
    return b;
  }

  /**
   * Writes FLAG_MULTI_CTRL and a 15-byte bitmap that MeshUtil builds from the addresses, then
   * returns 16 as the opcode index.
   */
  private static int cmdMultiHead(@NotNull byte[] b,List<Integer> devList){
    byte[] bitmap = MeshUtil.naddrBitmap(devList);
    b[0] = MeshProto.FLAG_MULTI_CTRL;
    System.arraycopy(bitmap, 0, b, 1, 15);
    return 1+15;
  }

  private static int _cmdLampOnoff(@NotNull byte[] b,int pos,int onoff){
    b[pos++] = 1;
    b[pos++] = (byte)onoff;
    return pos;
  }
  @NotNull
  public static byte[] cmdLampOnoff(boolean isGroup,int addr,int onoff) {
    byte[] b = new byte[1+1+1+1+1];
    // isGroup picks the group or device address type for addr. The body is opcode 1 followed by
    // the on/off value.
    int pos=cmdAddrCtrlHead(b,isGroup?(byte)MeshProto.ADDRTYPE_GROUP:(byte)MeshProto.ADDRTYPE_DEVICE,addr);
    pos=_cmdLampOnoff(b,pos,onoff);
    return b;
  }
  @NotNull
  public static byte[] cmdMultiLampOnoff(List<Integer> devList,int onoff) {
    // Twenty bytes: 16 of header, the opcode and the value, then two zero bytes.
    byte[] b = new byte[20];
    int pos=cmdMultiHead(b,devList);
    pos=_cmdLampOnoff(b,pos,onoff);
    return b;
  }

  private static int _cmdLampWightOnoff(@NotNull byte[] b,int pos,int onoff){
    b[pos++] = 5;
    b[pos++] = (byte)onoff;
    return pos;
  }
  @NotNull
  public static byte[] cmdLampWightOnoff(boolean isGroup,int addr,int onoff) {
    byte[] b = new byte[1+1+1+1+1];
    int pos=cmdAddrCtrlHead(b,isGroup?(byte)MeshProto.ADDRTYPE_GROUP:(byte)MeshProto.ADDRTYPE_DEVICE,addr);
    pos=_cmdLampWightOnoff(b,pos,onoff);
    return b;
  }
  @NotNull
  public static byte[] cmdMultiLampWightOnoff(List<Integer> devList,int onoff) {
    byte[] b = new byte[20];
    int pos=cmdMultiHead(b,devList);
    pos=_cmdLampWightOnoff(b,pos,onoff);
    return b;
  }

  private static int _cmdLampLevel(@NotNull byte[] b,int pos,int level){
    b[pos++] = 2;
    pos = convt2Byte(level,b,pos);
    return pos;
  }
  @NotNull
  public static byte[] cmdLampLevel(boolean isGroup,int addr,int level) {
    byte[] b = new byte[1+1+1+1+2];
    int pos=cmdAddrCtrlHead(b,isGroup?(byte)MeshProto.ADDRTYPE_GROUP:(byte)MeshProto.ADDRTYPE_DEVICE,addr);
    pos=_cmdLampLevel(b,pos,level);
    return b;
  }
  @NotNull
  public static byte[] cmdMultiLampLevel(List<Integer> devList,int level) {
    byte[] b = new byte[20];
    int pos=cmdMultiHead(b,devList);
    pos=_cmdLampLevel(b,pos,level);
    return b;
  }

  private static int _cmdLampColorTemp(@NotNull byte[] b,int pos,int colortemp){
    b[pos++] = 3;
    convt2Byte(colortemp,b,pos);
    return pos;
  }
  @NotNull
  public static byte[] cmdLampColorTemp(boolean isGroup,int addr,int colortemp) {
    byte[] b = new byte[1+1+1+1+2];
    int pos=cmdAddrCtrlHead(b,isGroup?(byte)MeshProto.ADDRTYPE_GROUP:(byte)MeshProto.ADDRTYPE_DEVICE,addr);
    pos=_cmdLampColorTemp(b,pos,colortemp);
    return b;
  }
  @NotNull
  public static byte[] cmdMultiLampColorTemp(List<Integer> devList,int colortemp) {
    byte[] b = new byte[20];
    int pos=cmdMultiHead(b,devList);
    pos=_cmdLampColorTemp(b,pos,colortemp);
    return b;
  }

  // Low bytes of r and g, then their high nibbles packed into one byte
  private static int _cmdLampColor(@NotNull byte[] b,int pos,int r,int g){
    // Colour values use 12 bits. For r=0x3A5 and g=0x1C2 the bytes are 0xA5, 0xC2, 0x13: r's top
    // bits go in the low nibble and g's in the high nibble.
    b[pos++] = 4;
    b[pos++] = (byte)(r&0xff);
    b[pos++] = (byte)(g&0xff);
    b[pos++] = (byte)(((g>>4)&0xf0)|((r>>8)&0xf));
    return pos;
  }
  @NotNull
  public static byte[] cmdLampColor(boolean isGroup,int addr,int r,int g) {
    byte[] b = new byte[1+1+1+1+3];
    int pos=cmdAddrCtrlHead(b,isGroup?(byte)MeshProto.ADDRTYPE_GROUP:(byte)MeshProto.ADDRTYPE_DEVICE,addr);
    pos=_cmdLampColor(b,pos,r,g);
    return b;
  }
  @NotNull
  public static byte[] cmdMultiLampColor(List<Integer> devList,int r,int g) {
    byte[] b = new byte[1+15+1+3];
    int pos=cmdMultiHead(b,devList);
    pos=_cmdLampColor(b,pos,r,g);
    return b;
  }

  /**
   * Mode is one byte, and speed is two bytes little-endian.
   */
  private static int _cmdLampMode(@NotNull byte[] b,int pos,int mode,int speed){
    b[pos++] = 9;
    b[pos++] = (byte)(mode & 0xff);
    b[pos++] = (byte)(speed & 0xff);
    b[pos++] = (byte)((speed >> 8) & 0xff);
    return pos;
  }
  @NotNull
  public static byte[] cmdLampMode(boolean isGroup,int addr,int mode,int speed) {
    byte[] b = new byte[1+1+1+1+1+2];
    int pos=cmdAddrCtrlHead(b,isGroup?(byte)MeshProto.ADDRTYPE_GROUP:(byte)MeshProto.ADDRTYPE_DEVICE,addr);
    pos=_cmdLampMode(b,pos,mode,speed);
    return b;
  }
  @NotNull
  public static byte[] cmdMultiLampMode(List<Integer> devList,int mode,int speed) {
    byte[] b = new byte[1+15+1+1+2];
    int pos=cmdMultiHead(b,devList);
    pos=_cmdLampMode(b,pos,mode,speed);
    return b;
  }

  // Same color packing as _cmdLampColor, for the DIY mode
  private static int _cmdLampModeDiyColor(@NotNull byte[] b,int pos,int r,int g){
    b[pos++] = 11;
    b[pos++] = (byte)(r & 0xff);
    b[pos++] = (byte)(g & 0xff);
    b[pos++] = (byte)(((g>>4)&0xf0)|((r>>8)&0xf));
    return pos;
  }
  @NotNull
  public static byte[] cmdLampModeDiyColor(boolean isGroup,int addr,int r,int g) {
    // Nine bytes hold the three-byte header, opcode 11 and three colour bytes, leaving the last
    // two zero.
    byte[] b = new byte[9];
    int pos=cmdAddrCtrlHead(b,isGroup?(byte)MeshProto.ADDRTYPE_GROUP:(byte)MeshProto.ADDRTYPE_DEVICE,addr);
    pos=_cmdLampModeDiyColor(b,pos,r,g);
    return b;
  }
  @NotNull
  public static byte[] cmdMultiLampModeDiyColor(List<Integer> devList,int r,int g) {
    byte[] b = new byte[1+15+1+3];
    int pos=cmdMultiHead(b,devList);
    pos=_cmdLampModeDiyColor(b,pos,r,g);
    return b;
  }

  @NotNull
  public static byte[] cmdLampSetTimer(boolean isGroup,int addr,int timerIdx,int ctrl,int hour,int min,int action,boolean repeat) {
    byte[] b = new byte[1+1+1+1+6];
    int pos=cmdAddrCtrlHead(b,isGroup?(byte)MeshProto.ADDRTYPE_GROUP:(byte)MeshProto.ADDRTYPE_DEVICE,addr);
    b[pos++] = 16;
    b[pos++] = (byte)(timerIdx&0xff);
    b[pos++] = (byte)(ctrl&0xff);
    b[pos++] = (byte)(hour&0xff);
    b[pos++] = (byte)(min&0xff);
    b[pos++] = (byte)(action&0xff);
    b[pos++] = (byte)(repeat?1:0);
    return b;
  }

  @NotNull
  public static byte[] cmdLampGetTimer(int addr,int timerIdx) {
    byte[] b = new byte[1+1+1+1+1];
    int pos=cmdAddrCtrlHead(b,(byte)MeshProto.ADDRTYPE_DEVICE,addr);
    b[pos++] = 17;
    b[pos++] = (byte)(timerIdx&0xff);
    return b;
  }

  @NotNull
  public static byte[] cmdLampSyncTime(long s,int ms) {
    byte[] b = new byte[1+1+1+1+4+2];
    int pos=cmdAddrCtrlHead(b,(byte)MeshProto.ADDRTYPE_DEVICE,0xff);
    b[pos++] = 18;
    pos = convt4Byte(s,b,pos);
    pos = convt2Byte(ms,b,pos);
    return b;
  }

  @NotNull
  public static byte[] cmdConnectCheck(int myKey,String mac,long sec,int msec) {
    int pos=0;
    byte[] b = new byte[1+1+8];
    b[pos++] = MeshProto.FLAG_MESH_MANAGE;
    b[pos++] = MeshProto.MAN_CMD_CODE_CONN_CHECK;
    byte[] bTime=new byte[8];
    // pos is reset because it now indexes the scratch arrays, not b.
    pos=0;
    pos = convt4Byte(sec,bTime, pos);
    pos = convt4Byte(msec,bTime, pos);
    byte[] bkey=new byte[8];
    pos=0;
    bkey[pos++] = (byte) (myKey&0xff);
    // With myKey 0x1234 the mask starts 0x34, 0x12.
    bkey[pos++] = (byte) ((myKey>>8)&0xff);
    System.arraycopy(MeshUtil.macToByte(mac), 0, bkey, pos, 6);
    // Payload is the time bytes XORed with key + mac
    for(int i=0;i<8;i++){
      b[2+i] = (byte) (bTime[i] ^ bkey[i]);
    }
    return b;
  }
}
