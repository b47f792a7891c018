/*
 * Public IPMSG command and option constants, used by building one long word: the low byte is the
 * command and the higher bits are options OR-ed on. For example, IPMSG_SENDMSG | IPMSG_UTF8OPT
 * gives 0x00800020, and AND-ing that with 0xff brings back 0x20. Commands come in groups by their
 * high nibble: 0x0 entry and exit, 0x1 user lists, 0x2 and 0x3 messages and read notices, 0x4 and
 * 0x5 user and absence info, 0x6 files, 0x7 public keys, 0xA agents, 0xB directory. Option bits
 * mean different things depending on the command group, and two composite masks near the end
 * gather the capability flags.
 */
package com.daltevo.ipchat.net.protocol.ipmsg;

public class IpMsgConsts {

  public static final int IPMSG_VERSION = 0x0001;

  public static final int IPMSG_NEW_VERSION = 0x0003;

  /**
   * 0x0979 is 9*256 + 7*16 + 9 = 2425 in decimal.
   */
  public static final int IPMSG_DEFAULT_PORT = 0x0979; // 2425

  public static final long IPMSG_NOOPERATION = 0x00000000L; // No Operation

  /*
   * 入退出通知ヘッダ
   */
  public static final long IPMSG_BR_ENTRY = 0x00000001L;
  public static final long IPMSG_BR_EXIT = 0x00000002L;
  public static final long IPMSG_ANSENTRY = 0x00000003L; /* エントリに対する応答ヘッダ */
  public static final long IPMSG_BR_ABSENCE = 0x00000004L; /* 取り込み中メッセージ通知ヘッダ */

  /**
   * Has the same value 4 as IPMSG_BR_ABSENCE, so a received command byte cannot tell the two names
   * apart.
   */
  public static final long IPMSG_BR_NOTIFY = 0x00000004L; /* 取り込み中メッセージ通知ヘッダ */

  /*
   * ユーザ一覧関連ヘッダ
   */
  public static final long IPMSG_BR_ISGETLIST = 0x00000010L;
  public static final long IPMSG_OKGETLIST = 0x00000011L;
  public static final long IPMSG_GETLIST = 0x00000012L;
  public static final long IPMSG_ANSLIST = 0x00000013L; // ユーザ一覧送信ヘッダ
  public static final long IPMSG_ANSLIST_DICT = 0x00000014L; // ユーザ辞書情報付きユーザ一覧送信ヘッダ

  public static final long IPMSG_BR_ISGETLIST2 = 0x00000018L;

  /*
   * メッセージ送受信関連ヘッダ
   */
  public static final long IPMSG_SENDMSG = 0x00000020L;

  public static final long IPMSG_RECVMSG = 0x00000021L;

  // 既読通知ヘッダ(ロックモード、対応クライアントのみ)
  public static final long IPMSG_READMSG = 0x00000030L;
  public static final long IPMSG_DELMSG = 0x00000031L;
  public static final long IPMSG_ANSREADMSG = 0x00000032L;

  /*
   * ユーザ情報取得ヘッダ
   */
  public static final long IPMSG_GETINFO = 0x00000040L; // ユーザ情報取得ヘッダ
  public static final long IPMSG_SENDINFO = 0x00000041L; // ユーザ情報送信ヘッダ

  public static final long IPMSG_GETABSENCEINFO = 0x00000050L;
  public static final long IPMSG_SENDABSENCEINFO = 0x00000051L;

  /*
   * ファイル送受信関連ヘッダ
   */
  public static final long IPMSG_GETFILEDATA = 0x00000060L;

  public static final long IPMSG_RELEASEFILES = 0x00000061L;

  public static final long IPMSG_GETDIRFILES = 0x00000062L;

  public static final long IPMSG_DIRFILES_AUTH = 0x00000063L;
  public static final long IPMSG_DIRFILES_AUTHRET = 0x00000064L;

  /*
   * 公開鍵関連ヘッダ
   */
  public static final long IPMSG_GETPUBKEY = 0x00000072L;
  public static final long IPMSG_ANSPUBKEY = 0x00000073L;

  /*
   * ユーザー拡張関連ヘッダ
   */
  public static final long IPMSG_AGENT_REQ = 0x000000A0L;
  public static final long IPMSG_AGENT_ANSREQ = 0x000000A1L;

  public static final long IPMSG_AGENT_PACKET = 0x000000A2L;
  public static final long IPMSG_AGENT_PROXYREQ = 0x000000A3L;

  /*
   * ディレクトリサーバ関連ヘッダ
   */
  public static final long IPMSG_DIR_POLL = 0x000000B0L;
  public static final long IPMSG_DIR_POLLAGENT = 0x000000B1L;
  public static final long IPMSG_DIR_BROADCAST = 0x000000B2L;
  public static final long IPMSG_DIR_ANSBROAD = 0x000000B3L;

  public static final long IPMSG_DIR_PACKET = 0x000000B4L;
  public static final long IPMSG_DIR_REQUEST = 0x000000B5L;
  public static final long IPMSG_DIR_AGENTPACKET = 0x000000B6L;
  public static final long IPMSG_DIR_EVBROAD = 0x000000B7L;

  public static final long IPMSG_DIR_AGENTREJECT = 0x000000B8L;

  // * パケットヘッダ - オプション

  public static final long IPMSG_ABSENCEOPT = 0x00000100L;
  public static final long IPMSG_SERVEROPT = 0x00000200L;
  public static final long IPMSG_DIALUPOPT = 0x00010000L;

  /*
   * ファイル送受信関連オプション
   */
  public static final long IPMSG_FILEATTACHOPT = 0x00200000L;

  /*
   * 暗号化関連ヘッダ
   */
  public static final long IPMSG_ENCRYPTOPT = 0x00400000L;

  public static final long IPMSG_UTF8OPT = 0x00800000L;
  public static final long IPMSG_CAPUTF8OPT = 0x01000000L;
  public static final long IPMSG_ENCEXTMSGOPT = 0x04000000L;
  public static final long IPMSG_CLIPBOARDOPT = 0x08000000L;

  /*
   * ファイル送受信関連オプション
   */
  public static final long IPMSG_CAPFILEENC_OBSLT = 0x00001000L;
  public static final long IPMSG_CAPFILEENCOPT = 0x00040000L;
  public static final long IPMSG_CAPIPDICTOPT = 0x02000000L;

  public static final long IPMSG_DIR_MASTER = 0x10000000L;

  public static final long IPMSG_FLAG_RESV1 = 0x20000000L; // 予約
  public static final long IPMSG_FLAG_RESV2 = 0x40000000L; // 予約

  /**
   * The OR of eleven flags comes to 0x1F650300, with 0x300 from absence and server, 0x50000 from
   * dialup and file encryption, 0x600000 from attach and encrypt, and 0x1F000000 from the top five
   * flags. It must stay below every flag it names, because Java rejects forward references by
   * simple name in static initializers.
   */
  public static final long IPMSG_ALLSTAT = IPMSG_ABSENCEOPT | IPMSG_SERVEROPT | IPMSG_DIALUPOPT | IPMSG_FILEATTACHOPT | IPMSG_CLIPBOARDOPT
      | IPMSG_ENCRYPTOPT | IPMSG_CAPUTF8OPT | IPMSG_ENCEXTMSGOPT | IPMSG_CAPFILEENCOPT | IPMSG_CAPIPDICTOPT | IPMSG_DIR_MASTER;
  /**
   * The same set as IPMSG_ALLSTAT without the absence, server and dialup bits, which gives
   * 0x1F640000.
   */
  public static final long IPMSG_FULLSTAT = IPMSG_FILEATTACHOPT | IPMSG_CLIPBOARDOPT | IPMSG_ENCRYPTOPT | IPMSG_CAPUTF8OPT
      | IPMSG_ENCEXTMSGOPT | IPMSG_CAPFILEENCOPT | IPMSG_CAPIPDICTOPT | IPMSG_DIR_MASTER;

  /*
   * メッセージ送受信関連オプション
   */
  public static final long IPMSG_SENDCHECKOPT = 0x00000100L;
  public static final long IPMSG_SECRETOPT = 0x00000200L; // 秘密通信オプション
  public static final long IPMSG_BROADCASTOPT = 0x00000400L; // 同報通信オプション
  public static final long IPMSG_MULTICASTOPT = 0x00000800L; // 選択同報通信オプション
  public static final long IPMSG_AUTORETOPT = 0x00002000L; // メッセージ自動再送オプション
  public static final long IPMSG_RETRYOPT = 0x00004000L; // メッセージ再送ヘッダ
  public static final long IPMSG_PASSWORDOPT = 0x00008000L; // パスワードオプション
  public static final long IPMSG_NOLOGOPT = 0x00020000L; // nologオプション

  public static final long IPMSG_NOADDLISTOPT = 0x00080000L; // リストなし切替オプション
  public static final long IPMSG_READCHECKOPT = 0x00100000L; // 既読チェックオプション
  /**
   * Combines two flags into 0x00100200, so a test for it needs both bits set, not just either one.
   */
  public static final long IPMSG_SECRETEXOPT = (IPMSG_READCHECKOPT | IPMSG_SECRETOPT); // 同報秘匿通信オプション

}
