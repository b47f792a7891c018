/*
 * Package-private table of IPMSG command and option values, laid out as one long word: the low
 * byte holds the command and the higher bits hold option flags. A received word is split with the
 * two masks, and a word to send is built by OR-ing one command with any options. Option bits are
 * reused across groups, so 0x100 means ABSENCEOPT for entry commands and SENDCHECKOPT for message
 * commands; the command byte decides which reading applies. Values largely mirror the public
 * IpMsgConsts, with fewer commands and a few differing entries, such as IPMSG_BR_ISGETLIST set to
 * 0x18.
 */
package com.daltevo.ipchat.net.protocol.ipmsg;

class CmdConsts2 {

  /** コマンドモード */

  public static final long IPMSG_COMMASK = 0x000000ffL; /* 下位1バイト */

  /** オプションモード */

  public static final long IPMSG_OPTMASK = 0xffffffffffffff00L;

  // * パケットヘッダ - ヘッダの種類

  public static final long IPMSG_NOOPERATION = 0x00000000L;

  /*
   * 入退出通知ヘッダ
   */
  public static final long IPMSG_BR_ENTRY = 0x00000001L;
  public static final long IPMSG_BR_EXIT = 0x00000002L;
  public static final long IPMSG_ANSENTRY = 0x00000003L; /* エントリに対する応答ヘッダ */
  public static final long IPMSG_BR_ABSENCE = 0x00000004L; /* 取り込み中メッセージ通知ヘッダ */

  /*
   * ユーザ一覧関連ヘッダ
   */
  public static final long IPMSG_BR_ISGETLIST = 0x00000018L;
  public static final long IPMSG_OKGETLIST = 0x00000011L;
  public static final long IPMSG_GETLIST = 0x00000012L;
  public static final long IPMSG_ANSLIST = 0x00000013L; // ユーザ一覧送信ヘッダ

  /**
   * Shares 0x18 with IPMSG_BR_ISGETLIST in this table, so both names give the same command byte.
   */
  public static final long IPMSG_BR_ISGETLIST2 = 0x00000018L;

  /*
   * メッセージ送受信関連ヘッダ
   */
  public static final long IPMSG_SENDMSG = 0x00000020L;

  public static final long IPMSG_RECVMSG = 0x00000021L;

  public static final long IPMSG_ANSREADMSG = 0x00000032L;

  // 既読通知ヘッダ(ロックモード、対応クライアントのみ)
  public static final long IPMSG_READMSG = 0x00000030L;
  public static final long IPMSG_DELMSG = 0x00000031L;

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
  public static final long IPMSG_RELEASEFILES = 0x00000061L;

  /*
   * 公開鍵関連ヘッダ
   */
  public static final long IPMSG_GETPUBKEY = 0x00000072L;
  public static final long IPMSG_ANSPUBKEY = 0x00000073L;

  // * パケットヘッダ - オプション

  public static final long IPMSG_ABSENCEOPT = 0x00000100L;
  public static final long IPMSG_SERVEROPT = 0x00000200L;
  public static final long IPMSG_DIALUPOPT = 0x00010000L;

  /*
   * メッセージ送受信関連オプション
   */
  public static final long IPMSG_SENDCHECKOPT = 0x00000100L;
  public static final long IPMSG_SECRETOPT = 0x00000200L; // 秘密通信オプション
  public static final long IPMSG_BROADCASTOPT = 0x00000400L; // 同報通信オプション
  public static final long IPMSG_MULTICASTOPT = 0x00000800L; // 選択同報通信オプション
  public static final long IPMSG_NOPOPUPOPT = 0x00001000L; // 不在ポップアップ抑止オプション
  public static final long IPMSG_AUTORETOPT = 0x00002000L;
  public static final long IPMSG_RETRYOPT = 0x00004000L; // メッセージ再送ヘッダ
  public static final long IPMSG_PASSWORDOPT = 0x00008000L; // パスワードオプション
  public static final long IPMSG_NOLOGOPT = 0x00020000L; // nologオプション

  public static final long IPMSG_NEWMUTIOPT = 0x00040000L;

  /**
   * An int size value, not a long bit flag like its neighbours, so it is not meant to be combined
   * with the masks.
   */
  public static final int MAXBUF = 8192;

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

  /**
   * These last flags use bits 28 to 30, so every value here fits in the low 32 bits of the long.
   */
  public static final long IPMSG_DIR_MASTER = 0x10000000L;

  public static final long IPMSG_FLAG_RESV1 = 0x20000000L; // 予約
  public static final long IPMSG_FLAG_RESV2 = 0x40000000L; // 予約

}
