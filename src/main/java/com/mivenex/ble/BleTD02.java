/*
 * Implements the Bluetooth command protocol for a vehicle device: it builds framed hex commands
 * with a CRC-16 and a checksum, sends them through BluetoothControl, and reassembles received hex
 * text into frames that it dispatches by type. On connect, setConnect derives a six-digit key and
 * starts a handshake through sendValid, and typed replies move the static btmode from
 * MODE_GET_RAND towards MODE_VALID. sendCmd transmits a request only in MODE_VALID and holds it in
 * _req until a reply answers it or runThread times it out. runThread acts as a tick that repeats
 * the handshake or a status query, and status replies are parsed into a TreeNode for
 * SendTcpStatus.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Key, mode and handshake state are static, so they are shared by every instance, while the
 * pending request and the receive buffer belong to each instance.
 */
public class BleTD02 extends IBleCmd {
    static String enbtfirm = "";
    static String btfirm = "";
    static String btrand = "";
    static String btrandkey = "";
    static String enbtrand = "";
    /**
     * Hex text of the six-character key built by getkey and sent as the body of the validation
     * command.
     */
    static String _paswd = "";
    static String _cmd = "";
    static String _trcd = "";
    /**
     * Chooses the handshake path in sendValid: zero runs sendSetPaswd first, and any other value
     * sends the validation directly. getkey sets it to 255, a "1F" reply sets it to 0, and a "31"
     * reply sets it to 1.
     */
    static int _spaswd = 0;
    /**
     * Initial value of the CRC-16 in getCmd, set by getkey, so frames built before getkey runs
     * start from 0.
     */
    static int _crckey = 0;
    static int gsSequence = 0;
    public static boolean btencode = true;
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;
    /**
     * MODE_UNKNOWN while disconnected; setConnect sets MODE_GET_RAND, a "1F" reply sets
     * MODE_SET_RAND, and a "30" reply sets MODE_VALID. Handshake code tests it with "<", so the
     * numeric order of the modes matters.
     */
    static int btmode = MODE_UNKNOWN;
    static int gsi = 0;
    final String gsFill = "00000000000000000000000000000000";

    /**
     * The single outstanding request; each sendCmd replaces it, and it is cleared when a reply
     * answers it or when runThread times it out.
     */
    CmdRequest _req = null;

    private Timer _timer = null;
    private long _stimer = 0;

    // 下发命令的时间
    long _stime = 0;
    // 下发命令 + 2秒, 2秒候还有反应时清掉回调走下发命令里的回调
    long _thtime = 0;

    /**
     * Received hex text not yet consumed; mlen is the length in hex characters of the frame being
     * assembled, or 0 while onReceive still looks for a header.
     */
    String buf = "";
    int mlen = 0;

    /**
     * Used only by clear, around the cancelling of _timer.
     */
    private Lock _lock = new ReentrantLock();

    /**
     * Its value modulo 2, 4 or 10 decides which periodic action runThread takes.
     */
    private int _validseq = 0;// 定时计数

    /**
     * Bitwise CRC-16 with polynomial 0x1021, most significant bit first. Each char is taken as one
     * byte and placed in the high eight bits of temp; for each of its eight bits, casting crc XOR
     * temp to short makes bit 15 the sign, so a negative value means the top bits differ and the
     * shifted crc is XORed with 0x1021. Masking with 0xffff keeps both values to 16 bits. Example:
     * byte 0x80 with init 0 gives temp 0x8000, so the first step yields crc 0x1021. An empty array
     * returns crcInit masked to 16 bits.
     */
    public int do_crc_16(char[] message, int crcInit) {
        int crc = crcInit;
        int count;
        for (int i = 0; i < message.length; i++) {
            count = 8;
            int temp = message[i];
            temp <<= 8;
            temp &= 0xffff;
            do {
                short xor_temp = (short) ((short) crc ^ (short) temp);
                crc <<= 1;
                if (xor_temp < 0) {
                    crc ^= 0x1021;
                }
                crc &= 0xffff;
                temp <<= 1;
                temp &= 0xffff;
                count--;
            } while (count > 0);
        }
        crc = crc & 0xffff;
        return crc;
    }

    /**
     * Takes the first six decimal digits of UtilsField.btkey(), skipping any other character,
     * appends "121212" and keeps six characters, so short or empty keys are padded with that digit
     * pattern. Example: "A1B2C3" yields "123", then "123121" after padding, which is then
     * hex-encoded. It always returns 0.
     */
    public static int getkey() {
        char[] key = UtilsField.btkey().toCharArray();

        _paswd = "";

        int i = 0, j = 0;
        while (j < 6 && i < key.length) {
            if (key[i] < '0' || key[i] > '9') {
                i++;
                continue;
            }
            _paswd = _paswd + key[i];
            i++;
            j++;
        }

        _paswd = _paswd + "121212";
        _paswd = _paswd.substring(0, 6);

        _paswd = Hex.printHexString(_paswd.getBytes());

        // A nonzero _spaswd makes sendValid send the validation straight away instead of setting a
        // key first.
        _spaswd = 255;
        _crckey = 23205;

        return 0;
    }

    /**
     * checkThread runs one tick first, which can time out the previous request before it is
     * replaced here. _req is assigned before getCmd because the TreeNode overload may write _seq
     * or _bleparm into the pending request. _thtime, two seconds after the send, is the deadline
     * runThread uses to give up. When the handshake is not done or the link is down, the request
     * is dropped and its handler, if any, gets an empty message with what 0.
     */
    @Override
    public synchronized void sendCmd(CmdRequest req) {// synchronized:同步
        checkThread();
        if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
            _req = req;
            String cmd = getCmd(req._trcd, req._keys); // request parse
            _stime = System.currentTimeMillis();
            _thtime = _stime + 2000;
            ControllerHelper.addLoadingText("lang.tips.command");
            ControllerHelper.addLoadingText("lang.tips.conn_tcp");
            ControllerHelper.addLoadingText("lang.tips.request");
            ControllerHelper.addLoadingText("lang.tips.wait_srv");

            BluetoothControl.sendCfg(cmd);
            ControllerHelper.addLoadingText("lang.tips.response");
        } else {
            if (req._hb != null) {
                req._hb.sendEmptyMessage(0);
            }
            _req = null;
        }
    }

    /**
     * Builds a type "30" frame; a "30" reply moves btmode to MODE_VALID in onMessage.
     */
    public String cmdValid(String paswd) {
        return getCmd("30", paswd, btencode);
    }

    @Override
    public void sendValid() {
        if (btmode < MODE_VALID && btmode != MODE_UNKNOWN) {
            if (_spaswd == 0) {
                sendSetPaswd();
            } else {
                BluetoothControl.sendCfg(cmdValid(_paswd));
            }
            gsi++;
        }
        checkThread();
    }

    /**
     * Builds a type "31" frame; a "31" reply sets _spaswd to 1 and makes onMessage retry the
     * validation.
     */
    String cmdSetPaswd(String paswd) {
        return getCmd("31", paswd, btencode);
    }

    /**
     * Validates with a fixed key, then sets the key derived by getkey. The 100 ms sleep spaces the
     * two writes and blocks the calling thread.
     */
    void sendSetPaswd() {
        BluetoothControl.sendCfg(cmdValid("313233343536"));// 下发的密钥
        SystemClock.sleep(100);
        BluetoothControl.sendCfg(cmdSetPaswd(_paswd));
    }

    @Override
    public void setConnect(boolean bConnected) {
        if (bConnected == false) {
            btmode = MODE_UNKNOWN;
            UtilsField.updateBtSt();
            clear();
        } else {
            btmode = MODE_GET_RAND;
            BleTD02.getkey();
            checkThread();
            sendValid();

            UtilsField.curdev();
            if (!UtilsApp.gsBtCtrl().isBound(UtilsField.tid())) {
                BluetoothControl.sendCfg(getCmd("1A", "000000", btencode));
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothControl.sendCfg(getCmd("1A", "010000", btencode));
                    }
                }, 900);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        UtilsApp.gsBtCtrl().createBond();// 绑定
                    }
                }, 2000);
                checkDelay(15);
            }
            UtilsField.updateBtSt();
        }
    }

    /**
     * Checks once per second on the main looper and disconnects as soon as the device is bound;
     * otherwise it schedules itself with num - 1 while that is above 0. From 15 this makes at most
     * 15 checks over about 15 seconds; a num of 1 or less still makes one check.
     */
    public void checkDelay(int num) {// 延时
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (UtilsApp.gsBtCtrl().isBound(UtilsField.tid())) {// 验证系统是否绑定
                    BluetoothControl.disconnect();
                } else if (num - 1 > 0) {
                    checkDelay(num - 1);
                }
            }
        }, 1000);
    }

    @Override
    public synchronized boolean onReceive(String msg) {// synchronized:同步
        if (mlen > 0) {
            buf += msg;
        } else {
            buf += msg;
            while (buf.length() >= 6) {
                if (buf.substring(0, 2).equals("FF") && buf.substring(2, 4).equals("55"))
                    break;
                buf = buf.substring(2);
            }
            if (buf.length() >= 6)
                mlen = Integer.parseInt(buf.substring(4, 6), 16) * 2 + 8;
        }
        if (mlen > 0) {
            if (buf.length() >= mlen) {
                onMessage();
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Handles type "8F" bodies of at least six bytes: the first four bytes are kept as raw hex
     * under "st", byte five is the temperature and byte six the voltage, both in decimal. Example:
     * bytes five and six "19" and "0C" give temp "25" and volt "12". The result starts from a copy
     * of the current device's "lloc" node.
     */
    public void parserStatusSt(IBleCmd.BtMsg btmsg) {
        TreeNode td = UtilsField.curdev();
        TreeNode st = new TreeNode();
        if (td != null && btmsg.msg.length() >= 12) {
            st.copy(td.node("lloc"));
            st.set("st", btmsg.msg.substring(0, 8));
            st.set("temp", "" + Integer.parseInt(btmsg.msg.substring(8, 10), 16));
            st.set("volt", "" + Integer.parseInt(btmsg.msg.substring(10, 12), 16));
            st.set("fmvolt", UtilsField.getStVoltStr(st));
            UtilsField.parseTDStatus(st);
            SendTcpStatus.onStatusBt(st);
        }
    }

    /**
     * Handles type "60" replies of at least eleven bytes. The first two bytes are a little-endian
     * voltage, skipped when "FFFF" or "0000": "3412" is read as 0x1234, which is 4660. Bytes three
     * to six are the raw status, and bytes seven to eleven are each compared with a config value;
     * changed ones are written and the config is saved once.
     */
    public void parserStatus60(IBleCmd.BtMsg btmsg) {
        TreeNode td = UtilsField.curdev();
        TreeNode st = new TreeNode();

        boolean bfresh = false;

        Hex.hex2char(btmsg.msg);
        if (td != null && btmsg.msg.length() >= 22) {
            st.copy(td.node("lloc"));

            if (!btmsg.msg.substring(0, 4).equals("FFFF") && !btmsg.msg.substring(0, 4).equals("0000")) {
                st.set("volt", "" + Integer.parseInt(btmsg.msg.substring(2, 4) + btmsg.msg.substring(0, 2), 16));
                st.set("fmvolt", UtilsField.getStVoltStr(st));
            }
            st.set("st", btmsg.msg.substring(4, 12));
            UtilsField.parseTDStatus(st);

            // These config keys are also written by onMessage when a "17", "18", "19" or "1B"
            // reply confirms a setting, so a query and a set keep the same entries.
            String v = "" + Integer.parseInt(btmsg.msg.substring(12, 14), 16);
            if (!UtilsApp.getCfg().get("303538").equals(v)) {
                UtilsApp.getCfg().set("303538", v);
                bfresh = true;
            }

            v = "" + Integer.parseInt(btmsg.msg.substring(14, 16), 16);
            if (!UtilsApp.getCfg().get("303530").equals(v)) {
                UtilsApp.getCfg().set("303530", v);
                bfresh = true;
            }

            v = "" + Integer.parseInt(btmsg.msg.substring(16, 18), 16);
            if (!UtilsApp.getCfg().get("30341B").equals(v)) {
                UtilsApp.getCfg().set("30341B", v);
                bfresh = true;
            }

            v = "" + Integer.parseInt(btmsg.msg.substring(18, 20), 16);
            if (!UtilsApp.getCfg().get("303539").equals(v)) {
                UtilsApp.getCfg().set("303539", v);
                bfresh = true;
            }

            v = "" + Integer.parseInt(btmsg.msg.substring(20, 22), 16);
            if (!UtilsApp.getCfg().get("30341C").equals(v)) {
                UtilsApp.getCfg().set("30341C", v);
                bfresh = true;
            }

            if (bfresh) {
                UtilsField.saveConfig();
            }

            SendTcpStatus.onStatusBt(st);
        }
    }

    /**
     * Reads only the first body byte: "00" against any other value. Type "02" maps "00" to lockst
     * and vcl_ant "1", while types "06" and "10" map "00" to acc, eng or trunk "0". Other types
     * forward the copied "lloc" node unchanged.
     */
    public void parserStatus(IBleCmd.BtMsg btmsg) {
        TreeNode td = UtilsField.curdev();
        TreeNode st = new TreeNode();

        Hex.hex2char(btmsg.msg);
        if (td != null && btmsg.msg.length() >= 4) {
            st.copy(td.node("lloc"));

            if (btmsg.type.equals("02")) {
                if (btmsg.msg.substring(0, 2).equals("00")) {
                    st.set("lockst", "1");
                    st.set("vcl_ant", "1");
                } else {
                    st.set("lockst", "0");
                    st.set("vcl_ant", "0");
                }
            } else if (btmsg.type.equals("06")) {
                if (btmsg.msg.substring(0, 2).equals("00")) {
                    st.set("acc", "0");
                    st.set("eng", "0");
                } else {
                    st.set("acc", "1");
                    st.set("eng", "1");
                }
            } else if (btmsg.type.equals("10")) {
                if (btmsg.msg.substring(0, 2).equals("00")) {
                    st.set("trunk", "0");
                } else {
                    st.set("trunk", "1");
                }
            }

            SendTcpStatus.onStatusBt(st);
        }
    }

    /**
     * Consumes one frame through getResponse and dispatches on its type. _req is copied first so
     * each branch answers the request that was pending when the frame arrived. Handshake types
     * "1F", "30" and "31" drive btmode and _spaswd, and "8F" and "60" are status reports. Any type
     * not listed answers the pending request with code "000000", whatever its _seq, and is then
     * parsed as a lock, engine or trunk status.
     */
    public void onMessage() {
        IBleCmd.BtMsg btmsg = new IBleCmd.BtMsg();
        TreeNode rsp = new TreeNode();

        CmdRequest req = this._req;
        if (getResponse(btmsg)) {
            if (btmsg.trcd == null || btmsg.type == null) {
                // 无类型的消息不处理
            } else if (btmsg.type.equals("1F")) {
                _spaswd = 0;
                btmode = MODE_SET_RAND;
            } else if (btmsg.type.equals("30")) {
                btmode = MODE_VALID;
                UtilsField.setBtOnline(UtilsField.tid(), true);
            } else if (btmsg.type.equals("31")) {
                _spaswd = 1;
                sendValid();
            } else if (btmsg.type.equals("8F")) {
                parserStatusSt(btmsg);
            } else if (btmsg.type.equals("60")) {
                parserStatus60(btmsg);
            } else if (btmsg.type.equals("50")) {
                // The body is decoded to text and split on commas; only exactly three parts fill
                // apn, usr and pwd, but success is reported either way.
                if (req != null) {
                    try {
                        String[] ri = Hex.hexStringToString(btmsg.msg).split(",");
                        if (ri.length == 3) {
                            rsp.set("body.apn", ri[0]);
                            rsp.set("body.usr", ri[1]);
                            rsp.set("body.pwd", ri[2]);
                        }
                        rsp.set("req_rsp", "1");
                        UtilsField.setRetCode(rsp, "000000");
                        CmdHelper.sendMessage(req._slot, 0, rsp);
                        this._req = null;
                    } catch (NullPointerException ex) {
                    }
                    UtilsDialog.hideWaiting();
                }
            } else if (btmsg.type.equals("17")) {
                // A confirmed setting is stored under the config key that parserStatus60 also
                // fills, using the value getCmd saved in _bleparm.
                if (req != null) {
                    try {
                        UtilsField.setRetCode(rsp, "000000");
                        CmdHelper.sendMessage(req._slot, 0, rsp);
                        this._req = null;
                        UtilsApp.getCfg().set("303538", req._bleparm);
                    } catch (NullPointerException ex) {
                    }
                    UtilsDialog.hideWaiting();
                }
            } else if (btmsg.type.equals("18")) {
                if (req != null) {
                    try {
                        UtilsField.setRetCode(rsp, "000000");
                        CmdHelper.sendMessage(req._slot, 0, rsp);
                        this._req = null;
                        UtilsApp.getCfg().set("303530", req._bleparm);
                    } catch (NullPointerException ex) {
                    }
                    UtilsDialog.hideWaiting();
                }
            } else if (btmsg.type.equals("19")) {
                if (req != null) {
                    try {
                        UtilsField.setRetCode(rsp, "000000");
                        CmdHelper.sendMessage(req._slot, 0, rsp);
                        this._req = null;
                        UtilsApp.getCfg().set("30341B", req._bleparm);
                    } catch (NullPointerException ex) {
                    }
                    UtilsDialog.hideWaiting();
                }
            } else if (btmsg.type.equals("1B")) {
                if (req != null) {
                    try {
                        UtilsField.setRetCode(rsp, "000000");
                        CmdHelper.sendMessage(req._slot, 0, rsp);
                        this._req = null;
                        UtilsApp.getCfg().set("303539", req._bleparm);
                    } catch (NullPointerException ex) {
                    }
                    UtilsDialog.hideWaiting();
                }
            } else {
                if (req != null) {
                    try {
                        UtilsField.setRetCode(rsp, "000000");
                        CmdHelper.sendMessage(req._slot, 0, rsp);
                        this._req = null;
                    } catch (NullPointerException ex) {
                    }
                    UtilsDialog.hideWaiting();
                }
                parserStatus(btmsg);
            }
        }
    }

    @Override
    public boolean getResponse(IBleCmd.BtMsg btmsg) {
        if (buf.length() >= mlen) {
            String msg = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(msg, btmsg);
        }
        return false;
    }

    /**
     * 16 hex characters is the length of a frame with an empty body. The type is the fourth byte,
     * and the body runs from the fifth byte up to the last three bytes, which are left out. trcd
     * is set to the same value as type.
     */
    public boolean parseMsg(String msg, IBleCmd.BtMsg btmsg) {
        if (msg.length() < 16)
            return false;
        if (!chkRsp(msg)) {
            Log.e("tagBLECY002", "invalid response:" + msg);
            return false;
        }

        btmsg.type = msg.substring(6, 8);
        btmsg.msg = msg.substring(8, msg.length() - 6);
        btmsg.trcd = btmsg.type;

        if (btmsg.msg == null)
            btmsg.msg = "";
        return true;
    }

    @Override
    public void clear() {
        _lock.lock();
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    /**
     * Type "60" status query; parserStatus60 handles its reply.
     */
    public void sendQuery() {
        BluetoothControl.sendCfg(getCmd("60", "000000", btencode));
    }

    @Override
    public void checkThread() {
        runThread();
    }

    /**
     * One tick. While connected it repeats the handshake every fourth call until MODE_VALID, then
     * sends a status query every tenth call, and reads RSSI every second call. Example: after
     * validation, calls 10 and 20 send queries and each even call reads RSSI. A pending request
     * past _thtime gets an empty handler message or "EC0174"; one past _expire - 3 gets "EC0177".
     * Either way it is cleared.
     */
    public synchronized void runThread() {

        _validseq++;
        _stimer = System.currentTimeMillis();

        if (BluetoothControl.isConnected()) {
            if (btmode < MODE_VALID) {
                if (_validseq % 4 == 0) {
                    sendValid();
                }
            } else {
                if (_validseq % 10 == 0) {
                    sendQuery();
                }
            }
            if (_validseq % 2 == 0) {
                BluetoothControl.onReadRemoteRssi();
            }
        }

        try {
            if (_req != null) {
                if (_stimer > _thtime) {
                    if (_req._hb != null) {
                        _req._hb.sendEmptyMessage(0);
                    } else {
                        UtilsMsg.response(_req._slot, _req._mode, "EC0174");
                    }
                    _req = null;
                } else if (_stimer > _req._expire - 3) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        } catch (Exception e) {
            UtilsDialog.hideWaiting();
        }
    }

    public boolean chkRsp(String msg) {
        return true;
    }

    /**
     * Frame layout: "FF55", a length byte of body bytes + 4, the type, the body, the CRC-16 low
     * byte first, an 8-bit sum, and "00". Example: type "01" with body "000000" gives length byte
     * 07 and starts "FF550701000000". The CRC covers every byte so far, starting from _crckey, and
     * the sum covers every byte after "FF55", CRC included, modulo 256. An exception while
     * computing the CRC returns "".
     */
    public String getCmd(String type, String body, boolean bencode) {
        int len = body.length() / 2;
        int crc = 0;
        if (++gsSequence > 255) {
            gsSequence = 0;
        }
        String cmd = String.format("FF55%02X%s%s", len + 2 + 2, type, body);// 指令头加四个字符
        try {
            crc = do_crc_16(Hex.hex2char(cmd), _crckey);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        String crcc = String.format("%04X", crc & 0xffff);// 计算 CRC
        cmd += crcc.substring(2, 4) + crcc.substring(0, 2);// 添加 CRC

        char[] cmdbs = Hex.hex2char(cmd);
        crc = 0;
        for (int i = 2; i < cmdbs.length; i++) {
            crc += cmdbs[i];
        }
        cmd += String.format("%02X", crc % 256) + "00";// 校验和 + 00

        return cmd;
    }

    /**
     * Sends the type "01" unlock frame; cmdLock and cmdUnLock ignore their argument.
     */
    public void sendUnlock() {
        BluetoothControl.sendCfg(cmdUnLock(""));
    }

    public String cmdLock(String str) {
        return getCmd("01", "000000", btencode);
    }

    public String cmdUnLock(String str) {
        return getCmd("01", "010000", btencode);
    }

    /**
     * Type "12" frame with a fixed four-byte body.
     */
    public String cmdTrunkClose() {
        return getCmd("12", "00080000", btencode);
    }

    /**
     * "030000" gives the type "05" stop frame; any other argument gives a start frame with body
     * "01", a two-digit delay and "B0". The delay is the current device's "stopdelay", formatted
     * as decimal digits and then placed among the hex bytes, with "30" used when there is no
     * device or the value is 0. Example: stopdelay 15 gives body "0115B0".
     */
    public String cmdStart(String str) {
        if (str.equals("030000")) return getCmd("05", "0000B0", btencode);// 熄火
        String ds;
        TreeNode td = UtilsField.curdev();
        if (td != null) {
            td.get("stopdelay");
            ds = String.format("%02d",td.getInt("stopdelay"));
        } else {
            ds = "30";
        }

        // "05": "启动发动机 ",
        return getCmd("05", String.format("01%s%s", ds.equals("00") ? "30" : ds, "B0"), btencode);
    }

    @Override
    public boolean isValid() {
        return btmode == MODE_VALID;
    }

    /**
     * True from the moment setConnect starts a handshake, before validation completes.
     */
    public boolean isConnect() {
        return btmode == MODE_UNKNOWN ? false : true;
    }

    @Override
    public String getValid() {
        return cmdUnLock("01000000");
    }

    @Override
    public String getCmd(String cmd, TreeNode t) {
        String st = "";
        if (cmd.equals("303130")) {// 设防
            st = getCmd("10", "000000", btencode);// "10": "车辆布防/撤防 ",
            if (_req != null) {
                _req._seq = "10";
            }
        } else if (cmd.equals("303131")) {// 撤防
            st = getCmd("10", "010000", btencode);
            if (_req != null) {
                _req._seq = "10";
            }
        } else if (cmd.equals("303101")) {// 开后备箱
            st = getCmd("11", "000000", btencode);
            if (_req != null) {
                _req._seq = "11";
            }
        } else if (cmd.equals("303124")) {// 熄火+解锁
            st = getCmd("05", "0000B0", btencode);
            if (_req != null) {
                _req._seq = "06";
            }
        } else if (cmd.equals("303125")) {// 前风窗
            st = getCmd("05", "0000B0", btencode);
            if (_req != null) {
                _req._seq = "06";
            }
        } else if (cmd.equals("303126")) {// 遥控解锁
            st = getCmd("05", "0000B0", btencode);
            if (_req != null) {
                _req._seq = "06";
            }
        } else if (cmd.equals("303127")) {// 遥控锁车
            st = getCmd("05", "0000B0", btencode);
            if (_req != null) {
                _req._seq = "06";
            }
        } else if (cmd.equals("303120")) {// 启动发动机
            st = cmdStart("020000");
            if (_req != null) {
                _req._seq = "06";
            }
        } else if (cmd.equals("303121")) {// 熄火
            st = cmdStart("030000");
            if (_req != null) {
                _req._seq = "06";
            }
        } else if (cmd.equals("303122")) {
            st = cmdStart("070000");
            if (_req != null) {
                _req._seq = "06";
            }
        }

        else if (cmd.equals("303103")) {
            st = getCmd("16", "000000", btencode);
            if (_req != null) {
                _req._seq = "02";
            }
        } else if (cmd.equals("303110")) {// 锁车
            st = getCmd("01", "000000", btencode);
            if (_req != null) {
                _req._seq = "02";
            }
        } else if (cmd.equals("303111")) {
            st = getCmd("01", "000000", btencode);
            if (_req != null) {
                _req._seq = "02";
            }
        } else if (cmd.equals("303115")) {
            st = getCmd("01", "010000", btencode);
            if (_req != null) {
                _req._seq = "02";
            }
        } else if (cmd.equals("303116")) {// 解锁
            st = getCmd("01", "010000", btencode);
            if (_req != null) {
                _req._seq = "02";
            }
        } else if (cmd.equals("303343")) {// APN
            // Setting sends the text "apn,usr,pwd" hex-encoded under type "51"; reading sends type
            // "50", whose reply onMessage splits back into three fields.
            if (t.get("operator").equals("1")) {// 设置
                String params = t.get("apn") + "," + t.get("usr") + "," + t.get("pwd");
                st = getCmd("51", Hex.bytesToHexString(params.getBytes()), btencode);
            } else {// 获取
                st = getCmd("50", "000000", btencode);
            }
        } else if (cmd.equals("303457")) {
            st = getCmd("1A", "010000", btencode);
        } else if (cmd.equals("303458")) {
            st = getCmd("1A", "000000", btencode);
        }

        else if (cmd.equals("303461")) {// 设置BLE速率
            _req._bleparm = t.get("btpkerate");
            st = getCmd("19", String.format("%02X", t.getInt("btpkerate")) + "0000", btencode);
        }

        else if (cmd.equals("30313C")) {
            st = getCmd("17", "000000", btencode);
        } else if (cmd.equals("30313D")) {
            st = getCmd("17", "050000", btencode);
        }

        else if (cmd.equals("303147")) {// RS232透传模式
            st = getCmd("15", "010000", btencode);
        } else if (cmd.equals("303148")) {// TR2协议
            st = getCmd("15", "000000", btencode);
        }

        else if (cmd.equals("303530")) {
            _req._bleparm = t.get("303530");
            st = getCmd("18", String.format("%02X", t.getInt("303530")) + "0000", btencode);
        } else if (cmd.equals("303538")) {
            _req._bleparm = t.get("303538");
            st = getCmd("17", String.format("%02X", t.getInt("303538")) + "0000", btencode);
        } else if (cmd.equals("303539")) {
            _req._bleparm = t.get("303539");
            st = getCmd("1B", String.format("%02X", t.getInt("303539")) + "0000", btencode);
        }
        st.isEmpty();
        return st;
    }

    /**
     * Returns 0 without sending anything; bleUnLock and bleShake do the same.
     */
    @Override
    public int bleLock() {
        return 0;
    }

    @Override
    public int bleUnLock() {
        return 0;
    }

    @Override
    public int bleShake() {
        return 0;
    }

    /**
     * The firmware update methods have empty bodies, so calling them has no effect here.
     */
    @Override
    public void initFirmUpdate(IBleCmd.OnBleMsg bm, int restart_ms) {
    }

    @Override
    public void sendFirmInfo(String vendor) {
    }

    @Override
    public void sendFirmUpdate(String vendor) {
    }

    @Override
    public void sendFirm(String msg) {
    }

    @Override
    public void sendFirmCheck(String msg) {
    }

}
