/*
 * Runs the phone side of a hex-string Bluetooth link to a lock-style device. A handshake moves
 * btmode from MODE_UNKNOWN through MODE_GET_RAND and MODE_SET_RAND to MODE_VALID; once validated,
 * commands built by getCmd are sent. Received hex is gathered in onReceive and cut into
 * 40-character frames that start with "BE11". parseMsg decrypts each frame according to the mode,
 * and onMessage dispatches it by its type byte. runThread, reached through checkThread, retries
 * validation, polls RSSI and status, and times out the single pending request _req, which replies
 * and timeouts clear after answering its slot.
 */
package com.mivenex.ble;

import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcp;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.ble.jbs.HMAes;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

public class BleJBS01 extends IBleCmd {
    /**
     * Time of the latest runThread tick; it is compared with _thtime and with _req._expire to
     * decide timeouts.
     */
    private long _stimer;

    /**
     * Handshake states. Their numeric order matters because the code tests them with < and <= as
     * well as ==.
     */
    static final int    MODE_UNKNOWN       = 0;
    static final int    MODE_GET_RAND   = 1;
    static final int    MODE_SET_RAND   = 2;
    static final int    MODE_VALID      = 3;
    /**
     * Static, so every instance shares one handshake state and one stored random value.
     */
    static int          btmode = MODE_UNKNOWN;
    static String       btrand = "";
    /**
     * When true, the frame body is AES-encrypted on send and decrypted on receive, with key1 used
     * before validation and key2 after it.
     */
    public  static boolean              btencode= true;
    private Timer                       _timer;
    /**
     * Held while _req is replaced and its frame is sent, so that building and sending one command
     * is not interleaved with another.
     */
    private Lock                        _cmdlock = new ReentrantLock();
    /**
     * The one outstanding request. A new sendCmd overwrites it, and a matching reply or a timeout
     * sets it back to null.
     */
    CmdRequest                          _req;
    /**
     * _stime is when the last command was sent; _thtime is that time plus 3000 ms, and runThread
     * uses it as the reply deadline.
     */
    long                                _stime;
    long                                _thtime;

    /**
     * Zero padding appended to frame content so that substring(0, 32) always yields exactly 32 hex
     * characters (16 bytes).
     */
    final   String  gsFill;

    /**
     * Unparsed received hex. mlen is the length of the frame about to be cut from it, and 0 means
     * no frame is pending.
     */
    String  buf;
    int     mlen;
    /**
     * False after each connect. The first lock or engine change seen after that is silent unless
     * it answers a matching pending request; later changes play a sound.
     */
    boolean init_st;
    /**
     * gsSequence is the frame sequence counter and wraps from 255 back to 0; gsi counts validation
     * frames sent.
     */
    static  int     gsi=0,gsSequence=0,index;
    long    _bleunlocked;
    /**
     * _paswd is the 32-hex content of the validation frame; _defpaswd is the fallback used when
     * the device rejects the current one.
     */
    String  _defpaswd;
    private String _paswd;

    /**
     * Starts with an empty receive buffer, no pending frame length and init_st false.
     */
    public BleJBS01(){
        gsFill = "00000000000000000000000000000000";
        buf = "";
        mlen = 0;
        init_st= false;
        _bleunlocked = 0;
        _defpaswd = "A30601020304050608090A0B0C0D0E0F";
    }

    @Override
    synchronized public void sendCmd(CmdRequest req){
        checkThread();

        if ((btmode == MODE_VALID) && (BluetoothControl.isConnected())) {
            _cmdlock.lock();
            _req = req;
            // Clearing _seq lets getCmd stamp the new gsSequence value into this request.
            req._seq = "";
            String cmd = getCmd(req._trcd, req._keys);
            _stime = System.currentTimeMillis();
            _thtime = _stime + 3000;

            LogManager.i("cmd", req._trcd);
            BluetoothControl.sendCfg(cmd);
            _cmdlock.unlock();
        }
        else{
            if (req._hb != null)
                req._hb.sendEmptyMessage(0);
        }
    }

    /**
     * Builds _paswd as "A306" plus the stored key, cut to 32 characters, so only the key's first
     * 28 characters are used. A fixed key is substituted when none is stored. Returns 0 in every
     * case.
     */
    int getkey(){
        String key = UtilsField.btkey();
        if (key.isEmpty())
            key = "01020304050608090A0B0C0D0E0F000102";
        key = "A306" + key;
        _paswd = key.substring(0, 32);
        return 0;
    }

    @Override
    public void sendValid() {
        if (btmode <= MODE_GET_RAND)
            BluetoothControl.sendCfg("BE11D1A10102030405060708090A0B0C0D0E0FB9");
        else if (btmode < MODE_VALID){
            BluetoothControl.sendCfg(cmdValid());
            gsi ++;
        }
        else if(btmode != MODE_VALID) {
            if (BluetoothControl.connState() == BluetoothProfile.STATE_CONNECTED) {
                btmode = MODE_GET_RAND;
                BluetoothControl.sendCfg("BE11D1A10102030405060708090A0B0C0D0E0FB9");
                gsi ++;
            }
        }
    }

    @Override
    public void setConnect(boolean conn){
        if (!conn){
            btmode = MODE_UNKNOWN;
            clear();

            UtilsField.updateBtSt();
        }
        else {
            if (btencode) {
                btmode = MODE_GET_RAND;
            }
            init_st=false; _bleunlocked=0;

            getkey();
            checkThread();
            LogManager.i("conn", "BleMH01");

            UtilsField.updateBtSt();
        }
    }

    /**
     * Resynchronises on a "BE11" header, stepping two characters at a time to keep byte alignment;
     * for example, "00BE11…" drops "00". Each frame is taken as 40 hex characters: a 6-character
     * header, a 32-character body and a 2-character checksum. With fewer than 40 characters left,
     * it stops and keeps the tail for the next call. Always returns true.
     */
    @Override public synchronized  boolean onReceive(String msg) {
        buf += msg;

        LogManager.i("recv", msg);

        while (buf.length() > 2){
            // skip ahead to the next "BE11" frame header
            while (buf.length() >= 4){
                if ((buf.substring(0, 2).equals("BE")) && (buf.substring(2, 4).equals("11")))
                    break;
                buf = buf.substring(2);
            }

            if (buf.length() > 2)
                mlen = 40;

            if (mlen > 0) {
                if (buf.length() >= mlen) {
                    onMessage();
                }
                else {
                    mlen = 0;
                    // Leaves the partial frame in buf so the next chunk can complete it.
                    break;
                }
                mlen = 0;
            }
            else break;
        }
        return true;
    }

    /**
     * Decodes a D4 status whose payload starts with "A3". Bit 1 of byte 4 sets eng and acc to "1",
     * otherwise "0". Bit 0 of byte 5 at zero sets lockst to "0", otherwise "1". A change from a
     * previous non-empty value plays the matching sound. A pending request with the matching code
     * is answered with "000000".
     */
    public void parserStatus(BtMsg bmsg){
        CmdRequest req = _req;
        TreeNode pack = UtilsField.curdev();
        TreeNode lloc = new TreeNode();
        TreeNode rsp  = new TreeNode();
        String msg = bmsg.msg;
        char chs[] = Hex.hex2char(msg);

        // A payload of 10 to 13 characters passes this check, but the voltage substring below then
        // throws and is caught, so that status is never pushed.
        if ((pack == null) || (msg.length() < 10))
            return ;

        lloc.copy(pack.node("lloc"));

        // The previous values are read before they are overwritten, so the checks below can detect
        // a change.
        String lockst = lloc.get("lockst");
        String eng = lloc.get("eng");

        lloc.set("tid", pack.get("tid"));
        try {
            if ((chs[4] & 0x2) > 0) {
                lloc.set("eng", "1");
                lloc.set("acc", "1");

                if ( (!lloc.get("eng").equals(eng)) && (!eng.isEmpty()) ){
                        // The engine-on path uses code 303120 and the engine-off path uses 303125.
                        if (init_st || ( (req != null) && (req._trcd.equals("303120") == true)) ) {
                            MediaUtil.onSuccess("303120");
                            init_st = true;
                        }
                        else
                            init_st=true;
                }
                if ((req != null) && (req._trcd.equals("303120") == true)){
                    rsp.clear();
                    UtilsField.setRetCode(rsp, "000000");
                    CmdHelper.sendMessage(req._slot, 0, rsp);
                    _req = null;
                    UtilsDialog.hideWaiting();

                    ActionBleSync.addStatus(req._trcd);
                }
            }
            else {
                lloc.set("eng", "0");
                lloc.set("acc", "0");

                if ( (!lloc.get("eng").equals(eng)) && (!eng.isEmpty()) ){
                    if (init_st || ( (req != null) && (req._trcd.equals("303125") == true)) ) {
                        MediaUtil.onSuccess("303125");
                        init_st = true;
                    }
                    else
                        init_st=true;
                }
                if ((req != null) && (req._trcd.equals("303125") == true)){
                    rsp.clear();
                    UtilsField.setRetCode(rsp, "000000");
                    CmdHelper.sendMessage(req._slot, 0, rsp);
                    _req = null;
                    UtilsDialog.hideWaiting();

                    ActionBleSync.addStatus(req._trcd);
                }
            }

            // A lockst of "0" is paired with code 303115 and a lockst of "1" with 303110.
            if ((chs[5] & 1) == 0) {
                lloc.set("lockst", "0");

                if ((!lloc.get("lockst").equals(lockst)) && (!lockst.isEmpty())) {
                    if (init_st || ((req != null) && (req._trcd.equals("303115") == true))) {
                        MediaUtil.onSuccess("303115");
                        init_st = true;
                    }
                    else
                        init_st = true;
                }
                if ((req != null) && (req._trcd.equals("303115") == true)){
                    rsp.clear();
                    UtilsField.setRetCode(rsp, "000000");
                    CmdHelper.sendMessage(req._slot, 0, rsp);
                    _req = null;
                    UtilsDialog.hideWaiting();

                    ActionBleSync.addStatus(req._trcd);
                }
            }
            else {
                lloc.set("lockst", "1");
                if (!lloc.get("lockst").equals(lockst) && ((!lockst.isEmpty())) ) {
                    if (init_st || (req != null) && (req._trcd.equals("303110") == true)) {
                        MediaUtil.onSuccess("303110");
                        init_st = true;
                    }
                    else
                        init_st = true;
                }
                if ((req != null) && (req._trcd.equals("303110") == true)){
                    rsp.clear();
                    UtilsField.setRetCode(rsp, "000000");
                    CmdHelper.sendMessage(req._slot, 0, rsp);
                    _req = null;
                    UtilsDialog.hideWaiting();

                    ActionBleSync.addStatus(req._trcd);
                }
            }

            // Byte 6 of the payload is the voltage, and FF or 00 leave the old value in place. For
            // example, "7B" is stored as volt "123".
            if ((!msg.substring(12, 14).equals("FF")) && (!msg.substring(12, 14).equals("00"))) {
                int volt = Integer.parseInt(msg.substring(12, 14), 16);
                lloc.set("volt", "" + volt);
                lloc.set("fmvolt", UtilsField.getStVoltStr(lloc));
            }

            lloc.set("sdt", "" + System.currentTimeMillis());
            LogManager.i("upd", "lloc.st");

            // The merged status goes to SendTcpStatus with a fresh timestamp in sdt.
            SendTcpStatus.onStatusBt(lloc);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Cuts one frame, then dispatches on its type. D1 drives the handshake. D2 acknowledges a D2
     * command. D3 answers a configuration or query command. D4 carries status. Frames that
     * parseMsg rejects, or that have no type, are dropped.
     */
    public void onMessage() {
        BtMsg bmsg = new BtMsg();
        TreeNode pack = new TreeNode();
        CmdRequest req = _req;

        if (!getResponse(bmsg))
            return ;
        if ((bmsg.trcd == null) || (bmsg.type == null))
            return ;
        else if (bmsg.type.equals("D4")){
            String code = bmsg.msg.substring(0, 2);

            if (code.equals("A3")){
                parserStatus(bmsg);
            }
        }
        else if(bmsg.type.equals("D1")){
            String code = bmsg.msg.substring(0, 2);
            String ret  = bmsg.msg.substring(2, 4);

            // The device's random value becomes AES key2, and the password frame goes out at once
            // in MODE_SET_RAND.
            if (code.equals("A2")){
                btmode = MODE_SET_RAND;
                btrand = bmsg.msg;
                HMAes.AES_Chang_Key2(Hex.hex2char(bmsg.msg));
                sendValid();

                UtilsField.updateBtSt();
            }
            else if (code.equals("A5")){
                if (ret.equals("01")) {
                    btmode = MODE_VALID;
                    UtilsField.updateBtSt();
                    // After a successful login with the default password and a stored key of 32
                    // characters, an A406 frame with the key's first 28 characters is sent. _paswd
                    // then switches to that key for later validations.
                    if (_paswd.equals(_defpaswd)){
                        String key = UtilsField.btkey();
                        if (key.length() == 32){
                            String cmd = getCmd("D1", "A406" + key.substring(0, 28), true);
                            BluetoothControl.sendCfg(cmd);

                            _paswd =  "A306" + key;
                            _paswd = _paswd.substring(0, 32);
                        }
                    }
                }
                else if (ret.equals("02")) {
                    // On a rejected password, the default is tried next.
                    _paswd = _defpaswd;
                    sendValid();
                }
                else if (ret.equals("06")) {
                    ToastUtil.makeText("密码输入错误超5次,请断电后再上电重试", Gravity.CENTER);
                }
            }
        }
        else if(bmsg.type.equals("D2")){
            // A D2 reply is taken as success for the pending request, whatever its payload.
            if (req != null){
                MediaUtil.onCommand(req._trcd);

                if (req._hbs != null)
                    req._hbs.sendEmptyMessage(0);

                req._bleparm = "suc";
                UtilsField.setRetCode(pack, "000000");
                CmdHelper.sendMessage(req._slot, 0, pack);
                _req = null;
                UtilsDialog.hideWaiting();

                ActionBleSync.addResponse(req._trcd);
            }
        }
        else if(bmsg.type.equals("D3")) {
            if (req != null) {
                String code = bmsg.msg.substring(0, 2);
                String ret = bmsg.msg.substring(2, 4);
                // The request is cleared before its code is checked, so each branch below answers
                // it at most once.
                _req = null;
                UtilsDialog.hideWaiting();

                ActionBleSync.addResponse(req._trcd);

                // 303457 needs no reply here, because getCmd already hid the waiting dialog when
                // it built the frame.
                if (req._trcd.equals("303457")) {
                    return;
                }

                if ((!req._trcd.equals("303167")) && (!req._trcd.equals("303168")) && (!req._trcd.equals("303169")) ) {
                    // An unsolicited A3/11 reply is reported to the controller as a 303169
                    // notification carrying the status byte, and no reply goes to the slot.
                    if ((code.equals("A3")) && (ret.equals("11"))) {
                        pack.set("body.st", bmsg.msg.substring(6, 8));
                        pack.set("sys_head.code", "303169");
                        UtilsField.setRetCode(pack, "000000");

                        ControllerHelper.onNotify(pack, pack);
                        return;
                    }

                    if (req._trcd.equals("303430")) {
                        // These three codes persist the value that getCmd stored in _bleparm,
                        // under config.devcfg.<code>.
                        DataHelper.setcfg("config.devcfg.303430", req._bleparm);
                        UtilsField.save();
                    }
                    else if (req._trcd.equals("303431")) {
                        DataHelper.setcfg("config.devcfg.303431", req._bleparm);
                        UtilsField.save();
                    }
                    else if (req._trcd.equals("30342A")) {
                        DataHelper.setcfg("config.devcfg.30342A", req._bleparm);
                        UtilsField.save();
                    }
                    else if ((req._trcd.equals("303402") == true) && (ret.equals("00"))){
                        // Firmware text is the payload after its first two bytes, decoded from
                        // hex. It is delivered only through req._h as JSON in _rsp, and not
                        // through the slot.
                        String dst = bmsg.msg.substring(4);
                        dst = Hex.hexStringToString(dst);
                        pack.set("body.firmware", dst);

                        if (req._h != null) {
                            UtilsField.setRetCode(pack, "000000");
                            Message msg = new Message();
                            msg.what = 0;
                            msg.arg1 = 0;
                            msg.obj = req;
                            req._rsp = pack.toJson();
                            req._h.sendMessage(msg);
                        }
                        return ;
                    }

                    if (req._hbs != null)
                        req._hbs.sendEmptyMessage(0);

                    req._bleparm = "suc";
                    UtilsField.setRetCode(pack, "000000");
                    CmdHelper.sendMessage(req._slot, 0, pack);

                    // Successful D3 answers are also queued to ConnTcp.
                    ConnTcp.putRequest(req);
                }
                else {
                    // For 303167, 303168 and 303169, characters 6 to 8 of the payload are returned
                    // as body.st through req._h.
                    pack.set("body.st", bmsg.msg.substring(6, 8));
                    pack.set("sys_head.code", "303169");
                    if (req._h != null){
                        UtilsField.setRetCode(pack, "000000");

                        Message msg = new Message();
                        msg.what = 0;
                        msg.arg1 = 0;
                        msg.obj  = req;
                        req._rsp = pack.toJson();
                        req._h.sendMessage(msg);
                    }
                }
            }
        }
    }

    @Override
    public boolean getResponse(BtMsg bmsg) {
        if (buf.length() >= mlen) {
            String line = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            return parseMsg(line, bmsg);
        }
        return false;
    }

    /**
     * Lines under 6 characters are rejected. One fixed line makes the handler resend the stored
     * key response from character 32 onward, 40 characters for a 72-character response, and is not
     * passed on. Other lines keep their header and checksum while the body between them is
     * decrypted. Key1 is used before MODE_VALID and key2 after, except that D2 and D1A5 frames
     * stay as received.
     */
    public boolean parseMsg(String line, BtMsg bmsg) {
        if (line.length() < 6)
            return false;
        else if (line.equals("BE00010101010101010101010101010101010101")){
            String resp = UtilsField.btkey(null);
            btmode = MODE_SET_RAND;
            LogManager.i("parsekey", "" + resp.length());
            if (resp.length() == 72){
                resp = resp.substring(32);
                BluetoothControl.sendCfg(resp);
            }
            return false;
        }
        else if (chkRsp(line) == true) {
            try {
                bmsg.pack = line;
                if (btencode){
                    String remsg = line.substring(0, 6);

                    if (btmode <= MODE_GET_RAND){
                        remsg  = HMAes.AES_Key1_Decryption(Hex.hex2char(line.substring(6, line.length()-2)), 16);
                        remsg = line.substring(0, 6) + remsg + line.substring(line.length()-2);
                        LogManager.i("recv", remsg);
                    }
                    else if (btmode < MODE_VALID){
                        remsg  = HMAes.AES_Key1_Decryption(Hex.hex2char(line.substring(6, line.length()-2)), 16);
                        remsg = line.substring(0, 6) + remsg + line.substring(line.length()-2);
                        LogManager.i("recv", remsg);
                    }
                    else if ( (line.substring(4,6).equals("D2") == true) || (line.substring(4,8).equals("D1A5") == true) ){
                        // these replies arrive unencrypted
                        remsg = line;
                    }
                    else {
                        remsg  = HMAes.AES_Key2_Decryption(Hex.hex2char(line.substring(6, line.length()-2)), 16);
                        remsg = line.substring(0, 6) + remsg + line.substring(line.length()-2);
                        LogManager.i("recv", remsg);
                    }

                    // The type is characters 4 to 6, and msg is the body without the header and
                    // the final 2-character checksum.
                    bmsg.type = remsg.substring(4, 6);
                    bmsg.trsq = bmsg.type;
                    bmsg.msg  = remsg.substring(6, remsg.length()-2);
                    bmsg.trcd = bmsg.type;
                }
                else{
                    bmsg.type = line.substring(4, 6);
                    bmsg.trsq = bmsg.type;
                    bmsg.msg  = line.substring(6, line.length()-2);
                    bmsg.trcd = bmsg.type;
                }

            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            // Returns true even if an exception left bmsg unfilled; onMessage then sees a null
            // type and drops the frame.
            return true;
        }
        return false;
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

    private Lock _lock  = new ReentrantLock();
    @Override public void checkThread() {
        runThread();
    }

    private int _validseq=0;
    /**
     * Each call advances _validseq. While connected, every 4th call retries the handshake if not
     * yet valid, every 2nd reads RSSI, and every 10th polls status once valid. At _validseq 20,
     * all three checks fire. A pending request past its 3 s deadline, or past _expire - 3, is
     * answered with "EC0177" and dropped.
     */
    synchronized private void runThread(){
        _validseq ++;
        _stimer = System.currentTimeMillis();
        if (BluetoothControl.isConnected()){
            if ((btmode < MODE_VALID) && (_validseq % 4 == 0)) {
                sendValid();
            }
            if ((_validseq % 2) == 0) {
                BluetoothControl.onReadRemoteRssi();
            }
            if ((btmode == MODE_VALID) && ( _validseq % 10) == 0){
                sendTimer();
            }
        }
        try {
            if (_req != null) {
                if (_stimer > _thtime) {
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                } else if (_stimer > (_req._expire - 3)) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        }
        catch (Exception e){
            UtilsDialog.hideWaiting();
        }
    }

    /**
     * Accepts every frame, so parseMsg goes on to decode any line of 6 or more characters.
     */
    public boolean chkRsp(String msg) {
        return true;
    }

    /**
     * Advances the shared sequence number, pads or cuts content to 32 hex characters and prefixes
     * "BE11" plus the mode. A checksum is computed over the plaintext bytes. If encode is set, the
     * body after the 6-character header is replaced by its AES ciphertext. The checksum is
     * appended last. For mode D2 and content A102, byte values BE, 11, D2, A1 and 02 plus zeros
     * sum to 580, and 580 % 256 = 68 gives "44".
     */
    public String getCmd(String mode, String content, boolean encode) {
        char chs[];
        String cmd = "";

        gsSequence++;
        if(gsSequence>0xFF)
            gsSequence=0;

        content += gsFill;
        content = content.substring(0, 32);

        // Only a request whose _seq is empty gets the sequence number, so an earlier stamp is
        // kept.
        if ((_req != null) && (_req._seq.isEmpty()))
            _req._seq = String.format("%02X", gsSequence);

        if (encode){
            if (btmode <= MODE_GET_RAND) {
                content = content.substring(0, 32);
                cmd = String.format("BE%02X%s%s", 0x11, mode, content);
            }
            else if (btmode < MODE_VALID) {
                content = content.substring(0, 32);
                if (UtilsField.roleid().equals("R02501"))
                    cmd = String.format("BE%02X%s%s", 0x11, mode, content);
                else
                    cmd = String.format("BE%02X%s%s", 0x11, mode, content);
            }
            else {
                content = content.substring(0, 32);
                cmd = String.format("BE%02X%s%s", 0x11, mode, content);
            }
        } else {
            content = content.substring(0, 32);
            cmd = String.format("BE%02X%s%s", 0x11, mode, content);
        }

        chs = Hex.hex2char(cmd);
        int chksum = 0;
        for (int i = 0; i < chs.length; i++) {
            chksum += chs[i];
        }
        // The checksum covers the unencrypted frame, so it is computed before the body is
        // replaced.
        chksum = chksum % 256;

        if (encode){
            String resp;
            LogManager.i("send", cmd);

            if (btmode <= MODE_GET_RAND)
                resp = HMAes.AES_Key1_Encryption(Hex.hex2char(cmd.substring(6)), 16);
            else if (btmode < MODE_VALID)
                resp = HMAes.AES_Key2_Encryption(Hex.hex2char(cmd.substring(6)), 16);
            else
                resp = HMAes.AES_Key2_Encryption(Hex.hex2char(cmd.substring(6)), 16);
            cmd = cmd.substring(0,6) + resp;
        }

        cmd = String.format("%s%02X", cmd, chksum);
        return cmd;
    }

    /**
     * A D4/A1 poll; the device answers with a D4 frame that parserStatus decodes when its payload
     * starts with A3.
     */
    public String cmdTimer() {
        return getCmd("D4", "A1", btencode);
    }
    public void sendTimer() {
        BluetoothControl.sendCfg(cmdTimer());
    }

    /**
     * Sends _paswd as the content of a D1 frame, encrypted when btencode is set.
     */
    public String cmdValid() {
        String cmd;
        String msisdn = UtilsField.tid();
        if (msisdn.length() == 11)
            cmd = getCmd("D1", _paswd, btencode);
        else
            cmd = getCmd("D1", _paswd, btencode);
        return cmd;
    }
    public String cmdLock(String content) {
        return getCmd("12", content, btencode);
    }

    /**
     * Only a completed handshake counts as valid; isConnect is true from MODE_GET_RAND onward.
     */
    @Override public boolean isValid() {
        return (btmode == MODE_VALID);
    }
    public boolean isConnect() {
        return (btmode != MODE_UNKNOWN);
    }

    @Override
    public String getValid() {
        return cmdLock("01000000");
    }

    @Override
    public  String getCmd(String trcd, TreeNode keys) {
        if (trcd.equals("303130") == true) {
            return getCmd("D2", "A102", true);
        }
        else if (trcd.equals("303131") == true) {
            return getCmd("D2", "A102", true);
        }
        else if (trcd.equals("303101") == true) {
            return getCmd("D2", "A103", true);
        }
        else if (trcd.equals("303110") == true) {
            return getCmd("D2", "A100", true);
        }
        else if (trcd.equals("303115") == true) {
            return getCmd("D2", "A101", true);
        }
        else if (trcd.equals("303402") == true) {
            return getCmd("D3", "A100", btencode);
        }
        else if (trcd.equals("303424") == true) {
            return getCmd("D3", "A102" + String.format("%02X" , keys.getInt("brand")), btencode);
        }
        else if (trcd.equals("303169") == true) {
            _req._bleparm = "303169";
            return getCmd("D3", "A11100", btencode);
        }
        else if (trcd.equals("303167") == true) {
            _req._bleparm = "303167";
            return getCmd("D3", "A21101" + String.format("%02X" , keys.getInt("idx")), btencode);
        }
        else if (trcd.equals("303168") == true) {
            _req._bleparm = "303168";
            return getCmd("D3", "A21102" + String.format("%02X" , keys.getInt("idx")), btencode);
        }
        else if (trcd.equals("303457") == true) {
            String cmd = getCmd("D3", "A22001", btencode);
            // An unbound device gets a bond request on the main looper 1000 ms later, and a
            // RuntimeException from createBond is ignored.
            if (!UtilsApp.gsBtCtrl().isBound(UtilsField.tid())){
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            UtilsApp.gsBtCtrl().createBond();
                        } catch (RuntimeException e) {
                        }
                    }
                }, 1000);
            }
            UtilsDialog.hideWaiting();
            return cmd;
        }
        else if (trcd.equals("303461") == true) {
            return getCmd("D3", "A221" + String.format("%02X" , keys.getInt("btpke")), true);
        }
        else if (trcd.equals("303462") == true) {
            _req._bleparm = keys.get("btpkerate");
            return getCmd("D3", "A222" + String.format("%02X" , keys.getInt("btpkerate")), true);
        }
        else if (trcd.equals("303430") == true) {
            _req._bleparm = keys.get("303430");
            return getCmd("D3", "A224" + String.format("%02X" , keys.getInt("303430")), true);
        }
        else if (trcd.equals("303431") == true) {
            _req._bleparm = keys.get("303431");
            return getCmd("D3", "A225" + String.format("%02X" , keys.getInt("303431")), true);
        }
        else if (trcd.equals("30342A") == true) {
            _req._bleparm = keys.get("30342A");
            return getCmd("D3", "A226" + String.format("%02X" , keys.getInt("30342A")), true);
        }
        return "";
    }

    @Override public void setScreen(boolean on) {

    }
    @Override public int  bleShake() {
        // When shaking is enabled and the link is valid, the lock state is toggled. lloc.lockst is
        // set before any reply from the device, then a sound plays and the UI refreshes. Returns 1
        // whether or not anything was sent.
        TreeNode node = UtilsField.curdev();

        if ((node != null) && (BLESend.isValid())){
            if (UtilsField.isShake() == true){
                if (node.getInt("lloc.lockst") > 0){
                    node.set("lloc.lockst", "0");
                    BLESend.Unlock();
                    MediaUtil.onMP("shake", MyApplication.getInstance(), 1);

                    ControllerHelper.sendUpdate(0, null);
                }
                else {
                    BLESend.Lock();
                    node.set("lloc.lockst", "1");
                    MediaUtil.onMP("shake", MyApplication.getInstance(), 1);

                    ControllerHelper.sendUpdate(0, null);
                }
            }
        }
        return 1;
    }
    /**
     * bleLock and bleUnLock send nothing here and return 0.
     */
    @Override public int bleLock() {
        return 0;
    }
    @Override public int bleUnLock() {
        return 0;
    }


    /**
     * These firmware overrides have empty bodies, so firmware calls on this handler send nothing.
     */
    @Override public void initFirmUpdate(OnBleMsg clz, int index){
    }
    @Override public void sendFirm(String content){
    }
    @Override public void sendFirmUpdate(String content){
    }
    @Override public void sendFirmCheck(String content){
    }
    @Override public void sendFirmInfo(String content){
    }
}
