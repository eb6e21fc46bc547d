/*
 * Constants shared by the packet builders: address types, the factory id, mesh management command
 * codes with their response codes, and the flag that goes in the first byte of each packet.
 */
package com.hf.meshdemo.mesh.proto;

public class MeshProto {
  public static final int ADDRTYPE_DEVICE=0;
  public static final int ADDRTYPE_GROUP=1;
  public static final int ADDRTYPE_SCENE=2;

  /**
   * cmdSearch sends this as two little-endian bytes.
   */
  public static final int factoryId=4097;

  /*
   * Mesh management command codes
   */
  public static final byte MAN_CMD_CODE_SEARCH=0x01;
  public static final byte MAN_CMD_CODE_SEARCH_RSP=0x02;
  public static final byte MAN_CMD_CODE_ADD_DEV=0x03;
  public static final byte MAN_CMD_CODE_POWERON=0x04;
  public static final byte MAN_CMD_CODE_POWERON_RSP=0x05;
  public static final byte MAN_CMD_CODE_DEL_DEV=0x06;
  public static final byte MAN_CMD_CODE_DEL_DEV_RSP=0x07;
  public static final byte MAN_CMD_CODE_MAC_QUERY=0x08;
  public static final byte MAN_CMD_CODE_MAC_QUERY_RSP=0x09;
  public static final byte MAN_CMD_CODE_CONN_CHECK=0x0a;
  public static final byte MAN_CMD_CODE_CONN_CHECK_RSP=0x0b;

  public static final byte MAN_CMD_CODE_GET_DEVLIST=0x10;
  public static final byte MAN_CMD_CODE_GET_DEVLIST_RSP=0x11;
  /*
   * Packet flags
   */
  public static final byte FLAG_ADDR_CTRL=0x00;
  public static final byte FLAG_MULTI_CTRL=0x01;
  public static final byte FLAG_STATE_BROADCAST=0x02;
  public static final byte FLAG_MESH_MANAGE=0x07;

}
