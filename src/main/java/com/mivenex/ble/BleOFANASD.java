/*
 * Drives a Bluetooth device over a 24-hex-character frame protocol: it builds "23"-framed command
 * strings, sends them through BluetoothControl, and turns reply frames back into device status. A
 * caller's CmdRequest goes through sendCmd, which keeps it as the single pending _req. onReceive,
 * getResponse and parseMsg then cut a reply out of the buffer, and onMessage completes that
 * request. runThread runs on each sendCmd call. It sends a status query every 25 seconds and fails
 * the pending request with EC0179's sibling code EC0177 once its deadline passes. The static
 * btmode, lscmd and _qrytimer fields are shared by every instance.
 */
package com.mivenex.ble;

import android.os.Message;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleOFANASD extends IBleCmd {
	int			mlen = 0;
	private int	_validseq = 0;
	public static boolean	btencode = true;
	private long _stimer;
	private static long _qrytimer;
	private Timer _timer;
	
	@Override
	public boolean isValid() {
		// Ready only in mode 7, the value setConnect(true) stores; isConnect accepts any nonzero
		// mode.
		return btmode == 7;
	}
	
	public boolean isConnect() {
		return btmode != 0;
	}

	@Override
	public void clear() {
		// Locks on this so a cancel cannot race with another thread clearing the same timer.
		synchronized (this) {
			if (_timer != null) {
				_timer.cancel();
				_timer = null;
			}
		}
	}

	@Override
	public void setConnect(boolean conn) {
		if (!conn) {
			btmode = 0;
			clear();
			UtilsField.updateBtSt();
		} else {
			btmode = 7;
			sendQuery();
			// Backdates the query clock by 23 s so that runThread's 25 s check sends the next
			// periodic query about 2 s later.
			_qrytimer = System.currentTimeMillis() - 1000L * 23;
			UtilsField.updateBtSt();
		}
	}

	static int btmode;
	static String lscmd = "";
	static String lsrecv = "";
	static int gsSequence = 0;
	
	/**
	 * Does nothing when there is no current device, so no query is sent before a device is
	 * selected.
	 */
	public void sendQuery() {
		TreeNode rec = UtilsField.curdev();
		if (rec != null) {
			String cmd = getCmd("50000000000000A500",rec.node("lloc"),btencode);
			BluetoothControl.sendCfg(cmd);
		}
	}

	// Frame: "23" + payload + checksum (sum of payload bytes mod 256) + "24"
	public String getCmd(String pkg, TreeNode rs, boolean encode) {
		// Counts 0..255 and wraps, so 255 is followed by 0.
		gsSequence++;
		if (gsSequence > 0xFF) {
			gsSequence = 0x00;
		}
	
		String cmd = "";
		if (pkg.isEmpty()) {
			int mode = rs.getInt("mode");
			int st_lev = rs.getInt("st_lev");
			int fs_work = rs.getInt("fs_work");
			int fs_run = rs.getInt("fs_run");
			int fs_idle = rs.getInt("fs_idle");
			int flz_run = rs.getInt("flz_run");
			
			// An empty pkg builds the payload from the record: "00", six fields as two-digit hex,
			// save_flag as given, then "00". With a two-character save_flag this gives 18
			// characters, the same length as the literal packages, so the frame is always 24
			// characters long.
			cmd = String.format("00%02X%02X%02X%02X%02X%02X%s00", 
					mode,st_lev,fs_work,fs_run,fs_idle,flz_run,rs.get("save_flag"));
		} else {
			cmd = pkg;
		}
		int sum = 0;
		for (char i : Hex.hex2char(cmd)) {
			sum += i;
		}
		// %02X of sum % 256 keeps the checksum to exactly two digits. Assuming the helper yields
		// one value per hex pair, payload "0102" sums to 3 and the frame is "2301020324".
		cmd = String.format("23%s%02X24", cmd,sum % 256);
		lscmd = cmd;
		
		return cmd;
	}
	
	public String cmdBeacon(String cmd){
		return "";
	}
	
	public String cmdTimer() {
		return "";
	}
	
    @Override
    public String getCmd(String cmd,TreeNode dev) {
    	TreeNode rec = UtilsField.curdev();
    	// Edits are made on a fresh TreeNode filled from the device's lloc, not on the device
    	// record itself.
    	TreeNode lloc = new TreeNode(); lloc.copy(rec.node("lloc"));
    	String rs = "";
    	if (cmd.equals("303212")) {
    		rs = getCmd("500000000000000500",lloc,btencode);
    		lsrecv = "235440800000000005000024";
    	} else if (cmd.equals("303213"))	{
    		rs = getCmd("A00000000000000500",lloc,btencode);
    		lsrecv = "235000200000000005000024";
    	} else if (cmd.equals("303216"))	{
    		rs = getCmd("050000000000000500",lloc,btencode);
    		lsrecv = "238820100000000005000024";
    	} else if (cmd.equals("303217"))	{
    		rs = getCmd("0A0000000000000500",lloc,btencode);
    		lsrecv = "235000000000000005000024";
    	} else if (cmd.equals("303218"))	{
    		lloc.set("mode", "02");lloc.set("save_flag", "11");
    		rs = getCmd("",lloc,btencode);
    		lsrecv = "235002000000000005000024";
    	} else if (cmd.equals("303219"))	{
    		lloc.set("mode", "04");lloc.set("save_flag", "11");
    		rs = getCmd("",lloc,btencode);
    		lsrecv = "235004000000000005000024";
    	} else if (cmd.equals("303220"))	{
    		lloc.set("mode", "01");lloc.set("save_flag", "11");
    		rs = getCmd("",lloc,btencode);
    		lsrecv = "235001000000000005000024";
    	} else if (cmd.equals("303221"))	{
    		lloc.set("mode", "08");lloc.set("save_flag", "11");
    		rs = getCmd("",lloc,btencode);
    		lsrecv = "235008000000000005000024";
    	} else if (cmd.equals("303280"))	{
    		rs = getCmd("110000000000000500",lloc,btencode);
    	} else if (cmd.equals("303281"))	{
    		rs = getCmd("220000000000000500",lloc,btencode);
    	} else if (cmd.equals("303282"))	{
    		rs = getCmd("030000000000000500",lloc,btencode);
    	} else if (cmd.equals("303283"))	{
    		rs = getCmd("060000000000000500",lloc,btencode);
    	} else if (cmd.equals("303284"))	{
    		rs = getCmd("300000000000000500",lloc,btencode);
    	} else if (cmd.equals("303285"))	{
    		rs = getCmd("600000000000000500",lloc,btencode);
    	} else if (cmd.equals("303286"))	{
    		rs = getCmd("550000000000000500",lloc,btencode);
    	} else if (cmd.equals("303287"))	{
    		rs = getCmd("660000000000000500",lloc,btencode);
    	} else if (cmd.equals("303290"))	{
    		// Only this branch takes st_lev from the caller's dev. The next three branches use the
    		// fixed values 03, 02 and 01.
    		lloc.set("save_flag", "12");lloc.set("st_lev", dev.get("lloc.st_lev"));
    		rs = getCmd("",lloc,btencode);lsrecv = "235001000000000005000024";
    	} else if (cmd.equals("303291"))	{
    		lloc.set("save_flag", "12");lloc.set("st_lev", "03");
    		rs = getCmd("",lloc,btencode);lsrecv = "235001000000000005000024";
    	} else if (cmd.equals("303292"))	{
    		lloc.set("save_flag", "12");lloc.set("st_lev", "02");
    		rs = getCmd("",lloc,btencode);
    	} else if (cmd.equals("303293"))	{
    		lloc.set("save_flag", "12");lloc.set("st_lev", "01");
    		rs = getCmd("",lloc,btencode);
    	} else if (cmd.equals("303294"))	{
    		rs = getCmd("60",rec,btencode);
    	} else if (cmd.equals("303295"))	{
    		rs = getCmd("60",rec,btencode);
    	} else if (cmd.equals("303296"))	{
    		rs = getCmd("60",rec,btencode);
    	} else if (cmd.equals("303297"))	{
    		rs = getCmd("60",rec,btencode);
    	} else if (cmd.equals("303251")) {
			// The four 30325x branches copy the same fields from dev and differ only in save_flag
			// (13 to 16). Of these fields, only those in getCmd's format string reach the frame.
			lloc.set("fs_work", dev.get("lloc.fs_work"));
			lloc.set("fs_run", dev.get("lloc.fs_run"));
			lloc.set("flz_run", dev.get("lloc.flz_run"));
			lloc.set("fs_idle", dev.get("lloc.fs_idle"));
			lloc.set("dlz_mode", dev.get("lloc.dlz_mode"));
			lloc.set("dlz_stop", dev.get("lloc.dlz_stop"));
			lloc.set("dlz_voice", dev.get("lloc.dlz_voice"));
			lloc.set("sf_power", dev.get("lloc.sf_power"));
			lloc.set("fs_sw", dev.get("lloc.fs_sw"));
			lloc.set("flz_sw", dev.get("lloc.flz_sw"));
			lloc.set("save_flag", "13");

			rs = getCmd("", lloc, btencode);
		} else if (cmd.equals("303252")) {
			lloc.set("fs_work", dev.get("lloc.fs_work"));
			lloc.set("fs_run", dev.get("lloc.fs_run"));
			lloc.set("flz_run", dev.get("lloc.flz_run"));
			lloc.set("fs_idle", dev.get("lloc.fs_idle"));
			lloc.set("dlz_mode", dev.get("lloc.dlz_mode"));
			lloc.set("dlz_stop", dev.get("lloc.dlz_stop"));
			lloc.set("dlz_voice", dev.get("lloc.dlz_voice"));
			lloc.set("sf_power", dev.get("lloc.sf_power"));
			lloc.set("fs_sw", dev.get("lloc.fs_sw"));
			lloc.set("flz_sw", dev.get("lloc.flz_sw"));
			lloc.set("save_flag", "14");

			rs = getCmd("", lloc, btencode);
		} else if (cmd.equals("303253")) {
			lloc.set("fs_work", dev.get("lloc.fs_work"));
			lloc.set("fs_run", dev.get("lloc.fs_run"));
			lloc.set("flz_run", dev.get("lloc.flz_run"));
			lloc.set("fs_idle", dev.get("lloc.fs_idle"));
			lloc.set("dlz_mode", dev.get("lloc.dlz_mode"));
			lloc.set("dlz_stop", dev.get("lloc.dlz_stop"));
			lloc.set("dlz_voice", dev.get("lloc.dlz_voice"));
			lloc.set("sf_power", dev.get("lloc.sf_power"));
			lloc.set("fs_sw", dev.get("lloc.fs_sw"));
			lloc.set("flz_sw", dev.get("lloc.flz_sw"));
			lloc.set("save_flag", "15");
			rs = getCmd("", lloc, btencode);
		} else if (cmd.equals("303254")) {
			lloc.set("fs_work", dev.get("lloc.fs_work"));
			lloc.set("fs_run", dev.get("lloc.fs_run"));
			lloc.set("flz_run", dev.get("lloc.flz_run"));
			lloc.set("fs_idle", dev.get("lloc.fs_idle"));
			lloc.set("dlz_mode", dev.get("lloc.dlz_mode"));
			lloc.set("dlz_stop", dev.get("lloc.dlz_stop"));
			lloc.set("dlz_voice", dev.get("lloc.dlz_voice"));
			lloc.set("sf_power", dev.get("lloc.sf_power"));
			lloc.set("fs_sw", dev.get("lloc.fs_sw"));
			lloc.set("flz_sw", dev.get("lloc.flz_sw"));
			lloc.set("save_flag", "16");
			rs = getCmd("", lloc, btencode);
		}

    	return rs;
    }
    
	public int bleUnLock() {
		return 0;
	}

	public int bleLock() {
		return 0;
	}

	public int bleShake() {
		return 0;
	}

	@Override
	public void initFirmUpdate(OnBleMsg callback, int id) {
	}

	@Override
	public void sendFirmUpdate(String path) {
	}

	@Override
	public void sendFirmCheck(String path) {
	}

	@Override
	public void sendFirmInfo(String info) {
	}

	@Override
	public void sendFirm(String cmd) {
	}
	
	public String cmdValid() {
		return "";
	}

	@Override
	public String getValid() {
		return cmdValid();
	}
	
	@Override
	public synchronized void sendValid() {
	}
	

	long _stime;
	long _thtime;
	CmdRequest _req;
	private Lock	_cmdlock = new ReentrantLock();
	
	/**
	 * Sends one request at a time. The lock covers building the frame and setting _req, and the
	 * do/while(false) is a block that break can leave.
	 */
	public void sendCmd(CmdRequest request) {
		checkThread();
		TreeNode rs = new TreeNode();
		do {
			if (btmode == 7 && BluetoothControl.isConnected()) {
				_cmdlock.lock();
				_stime = System.currentTimeMillis();
				// The reply deadline is 5 s after sending; runThread compares it against the clock
				// on later calls.
				_thtime =  _stime + 1000L * 5;
				_req = request;rs.clear();request._seq = "";
				String cmd;
				// Releases the lock before rethrowing, so a failing command builder cannot leave
				// _cmdlock held.
				try {cmd = getCmd(request._trcd,request._keys);} catch (RuntimeException e) {_cmdlock.unlock(); throw e;}
				if (cmd.isEmpty()) {
					// An empty frame means an unknown or unsupported code. Code 303330 is dropped
					// silently; every other code gets error EC0179.
					if (!request._trcd.equals("303330")) {
						UtilsField.setRetCode(rs, "EC0179");
						CmdHelper.sendMessage(request._slot, 0, rs);
					}
					_req = null;
					_cmdlock.unlock();
					break;
				} else if (!cmd.equals("-")){
					lscmd = cmd;
					BluetoothControl.sendCfg(cmd);
				}
				_cmdlock.unlock();
				break;
			} 
			
			// Reached only when not in mode 7 or the link is down. The EC0175 error goes to the
			// request's handler, if it has one.
			if (request._hb != null) {
				rs.clear();
				UtilsField.setRetCode(rs, "EC0175");
				Message msg = new Message();
				msg.what = 0;
				msg.obj = rs.toJson();
				request._hb.sendMessage(msg);
			}
			_req = null;
		} while (false);
		
	}    	

	/**
	 * Completes the pending request after a reply. _req is read once up front so that a timeout
	 * clearing it concurrently does not cause a null dereference.
	 */
	public void onMessage() {
		BtMsg msg = new BtMsg();
		TreeNode rs = new TreeNode();
		CmdRequest request = _req;
		if (!getResponse(msg)) {
			return;
		}
		parserStatus(msg);
		if (request != null){
			rs.set("req_rsp", "1");
			UtilsField.setRetCode(rs, "000000");
			CmdHelper.sendMessage(request._slot, 0, rs);
			ActionBleSync.addResponse(request._trcd, msg.msg);
			_req = null;
		}
	}
	String buf;

	public void checkThread() {
		runThread();
	}
		
	@Override
	public boolean onReceive(String data) {
		// The buffer holds hex text. Frames are kept only when "23" is at offset 0 and "24" at
		// offset 22.
		buf += data;
		
		// Scan for 24-char frames that start with "23" and end with "24"
		for (;buf.length() >= 24;) {
			if (buf.substring(0,2).equals("23") && buf.substring(22,24).equals("24")) {
				mlen = 24;
			} else {
				// On a mismatch, drops one byte (two hex characters) and rescans. mlen stays 0, so
				// the loop continues.
				buf = buf.substring(2);
			}
			if (mlen <= 0) {
				continue;
			}
			if (buf.length() < mlen) {
				break;
			}
			// onMessage consumes the frame through getResponse, which also resets mlen to 0.
			onMessage();
		}
		return false;
	}
	
	private void runThread() {
		_validseq++;
		_stimer = System.currentTimeMillis();
		BluetoothControl.isConnected();
		// Reads the RSSI on every second call, and only while in mode 7.
		if (btmode == 7 && _validseq % 2 == 0) {
			BluetoothControl.onReadRemoteRssi();
		}
		
		if (_stimer - _qrytimer > 1000L * 25) {
			_qrytimer = _stimer;
			sendQuery();
		}
	    
		try {
			CmdRequest request = _req;
			if (request != null) { 
				// Fails the request with EC0177 once it is within 3 of its _expire or past the 5 s
				// _thtime set by sendCmd, whichever comes first.
				if (_stimer > (request._expire - 3)) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				} else if (_stimer > _thtime) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
				}
			}
	    } catch (Exception e) {
	    	UtilsDialog.hideWaiting();
	        e.printStackTrace();
	    } 
	}

	public boolean chkRsp(String rsp) {
		return true;
	}
	
	/**
	 * Decodes the 18-character payload into a copy of the device's lloc, so fields missing from
	 * the frame keep their stored values. The result goes to parseVstStatus and SendTcpStatus.
	 * Messages shorter than 8 characters, or a missing device, are ignored.
	 */
	public void parserStatus(IBleCmd.BtMsg rsp) {
		TreeNode dev = UtilsField.curdev();
		TreeNode rs = new TreeNode();
		char[] chars = Hex.hex2char(rsp.msg);
		long st = System.currentTimeMillis() / 1000L;
		
		if (dev != null && rsp.msg.length() >= 8) {
			rs.copy(dev.node("lloc"));

			try {
				rs.set("sdt", "" + st);
				// Byte 0 is a bit field. For example, 0x88 sets fs_sw and fs, and clears flz,
				// dlz_stop, dlz_voice and flz_sw.
				rs.set("fs", (chars[0] & 0x08) == 0 ? "0" : "1");
				rs.set("flz", (chars[0] & 0x04) == 0 ? "0" : "1");
				rs.set("dlz_stop", (chars[0] & 0x02) == 0 ? "0" : "1");
				rs.set("dlz_voice", (chars[0] & 0x01) == 0 ? "0" : "1");
				rs.set("fs_sw", (chars[0] & 0x80) == 0 ? "0" : "1");
				rs.set("flz_sw", (chars[0] & 0x40) == 0 ? "0" : "1");
				
				// Mode is stored as its raw two hex characters, not converted to decimal.
				rs.set("mode", rsp.msg.substring(2,4));
				if (chars[2] == 0x01) {
					rs.set("st_lev","1");
				} else if (chars[2] == 0x02) {
					rs.set("st_lev","2");
				} else if (chars[2] == 0x03) {
					rs.set("st_lev","3");
				} else {
					// Any level byte other than 1 to 3, including 0, falls back to level 1.
					rs.set("st_lev","1");
				}
				
				String fs_work = rsp.msg.substring(6,8);
				// Only 30, 60 or 90 are accepted; anything else becomes AA. The hex is then turned
				// into decimal, so "30" is stored as 48 and "AA" as 170.
				if (fs_work.equals("30") || fs_work.equals("60") || fs_work.equals("90")) {
					rs.set("fs_work", fs_work);
				} else {
					rs.set("fs_work", "AA");
				}
				rs.set("fs_work", "" + Integer.parseInt(rs.get("fs_work"), 16));
				// These are hex-to-decimal conversions; for example "1E" becomes "30".
				rs.set("fs_run", "" + Integer.parseInt(rsp.msg.substring(8,10), 16));
				rs.set("fs_idle", "" + Integer.parseInt(rsp.msg.substring(10,12), 16));
				rs.set("flz_run", "" + Integer.parseInt(rsp.msg.substring(12,14), 16));
				// Only the low nibble of byte 6 is checked: 1 maps to mode 1, and any other value
				// to mode 2.
				if ((chars[6] & 0x0F) == 0x01) {
					rs.set("dlz_mode","1");
				} else {
					rs.set("dlz_mode","2");
				}
				rs.set("tid", UtilsField.tid());
				UtilsField.parseVstStatus(rs);
				SendTcpStatus.onStatusBt(rs);
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
	}
	
	/**
	 * For a 24-character frame, trsq is the "23" start marker and msg is characters 2 to 19, the
	 * 18-character payload. type and trcd are both taken from characters 16 to 17.
	 */
	public boolean parseMsg(String msg, BtMsg dst) {
		if (msg.length() < 24) {
			return false;
		}
		if (!chkRsp(msg)) {
			return false;
		}
		try {
			dst.pack = msg;
			dst.type = msg.substring(16, 18);
			dst.trsq = msg.substring(0, 2);
			dst.msg  = msg.substring(2, msg.length() - 4);
			dst.trcd = dst.type;
		} catch (StringIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}  
		// Returns true even if a substring throws. With the length check above, a 24-character
		// input cannot throw here.
		return true;
	}

	@Override
	public boolean getResponse(BtMsg dst) {
		// Takes mlen characters from the front of buf and resets mlen, so each frame is consumed
		// exactly once.
		if (buf.length() >= mlen) {
			String reply = buf.substring(0,mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return parseMsg(reply, dst);
		}
		return false;
	}

}
