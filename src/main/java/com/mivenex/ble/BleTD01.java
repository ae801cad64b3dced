/*
 * Drives one kind of Bluetooth device over a hex-string link: it builds framed commands,
 * reassembles incoming frames, runs a validation handshake, and turns replies into status updates
 * and command results. getCmd(type, body, encode) builds each outgoing frame, adding the FF55
 * header, a length byte, a CRC-16 seeded by getkey and a byte sum. The cmdcode overload maps
 * application commands to frames and records the reply type it expects. onReceive finds a header,
 * works out the frame length and calls onMessage once the frame is complete; onMessage then
 * dispatches to the handshake, the status parsers or the pending request. sendCmd only sends once
 * setConnect(true) has driven btmode to MODE_VALID, and runThread retries validation and expires
 * the pending request.
 */
package com.mivenex.ble;

import android.os.SystemClock;
import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleTD01 extends IBleCmd {
	private Lock 	 _lock  = new ReentrantLock();
    public static boolean btencode = true;
	private Timer    _timer;
	/**
	 * Time in milliseconds when sendCmd last sent a frame; _thtime is that plus 2000 and marks
	 * when runThread gives up on the pending request.
	 */
	long  _stime;
	long  _thtime;

	// 命令数据
	CmdRequest   _req;

	@Override
    public int bleShake() {
		return 0;
	}
	/**
	 * Time of the latest runThread tick, compared with _thtime and the request's _expire.
	 */
	private long _stimer;

	/**
	 * Hex characters received but not yet consumed as a frame; each byte takes two characters.
	 */
	String buf = "" ;
	/**
	 * Length in hex characters of the frame at the head of buf, or 0 while no header has been
	 * found.
	 */
	int mlen = 0;
	
	public BleTD01() {
	}

	static String _cmd   = "";
	static String _paswd = "";
	static String _trcd  = "";
	/**
	 * _crckey seeds the CRC in getCmd; _spaswd picks in sendValid between the validation frame
	 * (nonzero) and the set-password sequence (zero).
	 */
	static int    _crckey = 0;
	static int    _spaswd = 0;

	/**
	 * Bitwise CRC-16 with polynomial 0x1021, most significant bit first, starting from crc16; each
	 * char is one byte moved into the high byte so its bits line up with the register's top bit.
	 * An empty array returns the seed masked to 16 bits.
	 */
	public int do_crc_16(char[] message, int crc16){
		int data;
		int temp;

		for(int i = 0; i<message.length;i++)
		{
			data = ((message[i])<<8)&0xFFFF;
			for(int j=0;j<8;j++)
			{
				// As shorts, bit 15 is the sign, so the XOR is negative exactly when the top bits
				// of register and data differ, which is when the polynomial is applied.
				if ((((short)crc16) ^ ((short)data)) < 0) {
					temp=(crc16<<1)^0x1021;
				}
				else
				{
					temp=(crc16<<1);
				}
				// The left shift can push the int past 16 bits, so the register is masked back
				// each step.
				temp &= 0xffff;
				crc16=temp;
				data = (data<<1)&0xFFFF;
			}		
		}
		
		return crc16 & 0xFFFF;
	}

	/**
	 * Takes the first six decimal digits of UtilsField.btkey(), padding with "121212" when fewer
	 * exist: "A1B2C3D4" gives "1234", then "1234121212", cut to "123412", and _paswd becomes the
	 * hex of those ASCII bytes, "313233343132". It also sets _crckey and a nonzero _spaswd, so the
	 * first sendValid sends the validation frame.
	 */
	public static int getkey() {
		char[] ca = UtilsField.btkey().toCharArray();
		_paswd = "";
		int i = 0;
		// j counts digits taken and i walks characters, so non-digits are skipped and the loop
		// ends at six digits or the end of the string.
		for (int j = 0; j < 6 && i < ca.length; i++)
		{
			if (ca[i] >= '0' && ca[i] <= '9')
			{
				_paswd += ca[i];
				j++;
			}
		}
		_paswd += "121212";
		_paswd = _paswd.substring(0, 6);
		_paswd = Hex.printHexString(_paswd.getBytes());
		_spaswd = 255;
		_crckey = 23205;
		return 0;
	}

	final String gsFill = "00000000000000000000000000000000";
	static int gsSequence = 0;
	static int gsi = 0;
	static int btmode = 0;
	static String btrand = "";
	static String btrandkey = "";
	static String enbtrand = "";
	static String btfirm = "";
	static String enbtfirm = "";
	/**
	 * sendValid and runThread test btmode < MODE_VALID, so the modes must stay in this numeric
	 * order.
	 */
	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;
	
	@Override
	public boolean getResponse(BtMsg msg)
  	{
		if (buf.length() >= mlen)
		{
			String m = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			return parseMsg(m, msg);
		}
		else
		{
			return false;
		}
  	}

	/**
	 * Reads a frame as FF55, length byte, type byte, payload, then two trailing bytes: the type is
	 * characters 6–8 and msg.msg is everything between it and the last four characters. Frames
	 * under eight bytes are rejected.
	 */
	public boolean parseMsg(String m, BtMsg msg)
  	{
		if (m.length() < 16) return false;

    	if (chkRsp(m))
    	{
    		msg.type = m.substring(6, 8);
    		msg.msg = m.substring(8, m.length() - 4);
    		msg.trcd = msg.type;

    		if (msg.msg == null) msg.msg = "";

    		return true;
    	}
    	else
    	{
    		Log.e("lzhBLECY002", "invalid response:" + m);
    		return false;
    	}
  	}

    public boolean chkRsp(String m)
  	{
  		return true;
  	}
  	
	
	@Override
  	public synchronized boolean onReceive(String buffer)
	{
		if (mlen <= 0)
		{
			buf += buffer;

			// Discarding stops below six characters, so a header split across chunks is kept for
			// the next call.
			while (buf.length() >= 6)
			{
				if (!buf.substring(0, 2).equals("FF") || !buf.substring(2, 4).equals("55"))
				{
					buf = buf.substring(2);
				}
				else
				{
					break;
				}
			}

			if (buf.length() >= 6)
			{
				mlen = Integer.parseInt(buf.substring(4, 6), 16) * 2 + 8;
			}
		}
		else
		{
			buf = buf + buffer;
		}

		if (mlen > 0)
		{
			if (buf.length() >= mlen)
			{
				onMessage();
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
  	}

	/**
	 * Copies the device's "lloc" node, then stores payload bytes 1–4 as hex text in "st" and bytes
	 * 5 and 6 as decimal "temp" and "volt" ("1E" becomes "30"). Needs six payload bytes and a
	 * current device, else nothing is reported.
	 */
	public void parserStatusSt(BtMsg msg)
  	{
		TreeNode dev = UtilsField.curdev();
		TreeNode nloc = new TreeNode();

		if (dev != null && msg.msg.length() >= 12)
    	{
    		nloc.copy(dev.node("lloc"));
    		nloc.set("st", msg.msg.substring(0, 8));
    		nloc.set("temp", "" + Integer.parseInt(msg.msg.substring(8, 10), 16));
    		nloc.set("volt", "" + Integer.parseInt(msg.msg.substring(10, 12), 16));
    		UtilsField.parseTDStatus(nloc);
	  		
 			SendTcpStatus.onStatusBt(nloc);
    	}
  	}

	/**
	 * Needs eleven payload bytes. Bytes 1–2 are a little-endian voltage, "3412" read as 0x1234 =
	 * 4660, skipped for FFFF and 0000; bytes 3–6 become "st", and bytes 7–11 are each saved as
	 * decimal strings in config keys before UtilsField.save().
	 */
	public void parserStatus60(BtMsg msg)
    {
		TreeNode dev = UtilsField.curdev();
		TreeNode nloc = new TreeNode();	        // 位置信息
		Hex.hex2char(msg.msg);

        if (dev != null && msg.msg.length() >= 22)
        {
	        nloc.copy(dev.node("lloc"));

    		if (!msg.msg.substring(0, 4).equals("FFFF") && !msg.msg.substring(0, 4).equals("0000"))
    		{
    			nloc.set("volt", "" + Integer.parseInt(msg.msg.substring(2,4)+msg.msg.substring(0,2),16));
    			nloc.set("fmvolt", UtilsField.getStVoltStr(nloc));
    		}
    		nloc.set("st", msg.msg.substring(4, 12));

    		UtilsField.parseTDStatus(nloc);

    		DataHelper.setcfg("config.devcfg.303538", "" + Integer.parseInt(msg.msg.substring(12, 14), 16));
            DataHelper.setcfg("config.devcfg.303530", "" + Integer.parseInt(msg.msg.substring(14, 16), 16));
            DataHelper.setcfg("config.devcfg.30341B", "" + Integer.parseInt(msg.msg.substring(16, 18), 16));
            DataHelper.setcfg("config.devcfg.30341A", "" + Integer.parseInt(msg.msg.substring(18, 20), 16));
            DataHelper.setcfg("config.devcfg.30341C", "" + Integer.parseInt(msg.msg.substring(20, 22), 16));
    	    
    		UtilsField.save();
    		
 			SendTcpStatus.onStatusBt(nloc);
        }
    }

	/**
	 * Sets flags from the first payload byte by reply type: for 02, "00" sets lockst and vcl_ant
	 * to 1; for 06, "00" sets acc and eng to 0; for 10, "00" sets trunk to 0. Other bytes give the
	 * opposite value; other types report the copied location unchanged.
	 */
	public void parserStatus(BtMsg msg)
    {
		TreeNode dev = UtilsField.curdev();
		TreeNode nloc = new TreeNode();	        // 位置信息
		Hex.hex2char(msg.msg);

        if (dev != null && msg.msg.length() >= 4)
        {
	        nloc.copy(dev.node("lloc"));
        
	        if (msg.type.equals("02"))
	        {
	        	if (msg.msg.substring(0, 2).equals("00"))
	        	{
	        		nloc.set("lockst", "1");
	        		nloc.set("vcl_ant", "1");
	        	}
	        	else
	        	{
	        		nloc.set("lockst", "0");
	        		nloc.set("vcl_ant", "0");
	        	}
	        }
	        else if (msg.type.equals("06"))
	        {
		        if (msg.msg.substring(0, 2).equals("00"))
		        {
		        	nloc.set("acc", "0");
		        	nloc.set("eng", "0");
		        }
		        else
		        {
		        	nloc.set("acc", "1");
		        	nloc.set("eng", "1");
		        }
	        }
	        else if (msg.type.equals("10"))
	        {
	        	if (msg.msg.substring(0, 2).equals("00"))				// 后备箱锁定
	        	{
	        		nloc.set("trunk", "0");
	        	}
	        	else
	        	{
	        		nloc.set("trunk", "1");
	        	}
	        }

 			SendTcpStatus.onStatusBt(nloc);
        }
    }

	/**
	 * Snapshots _req first so branches can still use the request after clearing _req. Types 1F, 30
	 * and 31 drive the handshake, 8F and 60 are status reports handled without a pending request,
	 * and other types complete the request only when they equal req._seq.
	 */
	public void onMessage()
	{
		BtMsg msg = new BtMsg();
		TreeNode  nrsp = new TreeNode();
		CmdRequest req = _req;
		
		if (this.getResponse(msg) && msg.trcd != null && msg.type != null)
		{
			// The next sendValid now sends the set-password frames because _spaswd is 0.
			if (msg.type.equals("1F"))
			{
				_spaswd = 0;
				btmode = MODE_SET_RAND;
			}
			else if (msg.type.equals("30"))
			{
				// From here sendCmd sends commands and runThread stops retrying validation.
				btmode = MODE_VALID;
				UtilsField.setBtOnline(UtilsField.tid(), true);
			}
			else if (msg.type.equals("31"))
			{
				// Validation is resent at once, now with _spaswd nonzero.
				_spaswd = 1;
				sendValid();
			}
			else if (msg.type.equals("8F"))
			{
				parserStatusSt(msg);
			}
			else if (msg.type.equals("60"))
			{
				parserStatus60(msg);
			}
			else if (msg.type.equals("50"))
			{
				try
				{
					if (req != null && req._seq.equals(msg.type))
					{
						// Comma-separated fields fill APN, user and password only when exactly
						// three are found; otherwise the result carries just the return code.
						String[] bodys = (msg.msg).split(",");
						if (bodys.length == 3)
						{
							nrsp.set("body.apn", bodys[0]);
							nrsp.set("body.usr", bodys[1]);
							nrsp.set("body.pwd", bodys[2]);
						}

						UtilsField.setRetCode(nrsp, "000000");
						// 返回命令消息
						CmdHelper.sendMessage(req._slot, 0, nrsp);

						parserStatus(msg);
						_req = null;
					}
				}
				catch (java.lang.NullPointerException ex)
				{
				}

				// The waiting dialog is hidden whenever a request was pending, even if the reply
				// type did not match it.
				if (req != null) UtilsDialog.hideWaiting();
			}
			else if (msg.type.equals("17"))
			{
				try
				{
					if (req != null && req._seq.equals(msg.type))
					{
						UtilsField.setRetCode(nrsp, "000000");
						// 返回命令消息
						CmdHelper.sendMessage(req._slot, 0, nrsp);

						parserStatus(msg);
						_req = null;
						// req still holds the request after _req was cleared, so the _bleparm
						// recorded for code 303538 is saved only after a matching reply.
						DataHelper.setcfg("role.devrole.303538", req._bleparm);
					}
				}
				catch (java.lang.NullPointerException ex)
				{
				}

				if (req != null) UtilsDialog.hideWaiting();
			}
			else if (msg.type.equals("18"))
			{
				try
				{
					if (req != null && req._seq.equals(msg.type))
					{
						UtilsField.setRetCode(nrsp, "000000");
						// 返回命令消息
						CmdHelper.sendMessage(req._slot, 0, nrsp);

						parserStatus(msg);
						_req = null;
						// Same as above, for the value recorded with code 303530.
						DataHelper.setcfg("role.devrole.303530", req._bleparm);
					}
				}
				catch (java.lang.NullPointerException ex)
				{
				}

				if (req != null) UtilsDialog.hideWaiting();
			}
			else
			{
				try
				{
					if (req != null && req._seq.equals(msg.type))
					{
						UtilsField.setRetCode(nrsp, "000000");
						// 返回命令消息
						CmdHelper.sendMessage(req._slot, 0, nrsp);

						parserStatus(msg);
						_req = null;
					}
				}
				catch (java.lang.NullPointerException ex)
				{
				}

				if (req != null) UtilsDialog.hideWaiting();
			}
		}
	}

	public String cmdValid(String paswd)
	{
  		return getCmd("30", paswd, btencode);
	}

	@Override
	public void sendValid()
	{
		// Sends only in MODE_GET_RAND or MODE_SET_RAND; gsi counts attempts.
		if (btmode < MODE_VALID && btmode != MODE_UNKNOWN)
		{
			if (_spaswd == 0)
			{
				sendSetPaswd();
			}
			else
			{
				BluetoothControl.sendCfg(cmdValid(_paswd));
			}
	  		gsi++;
		}
		// runThread may call sendValid again when _validseq is a multiple of four; that nested
		// call runs runThread once more, moving _validseq off the multiple, so the chain stops
		// after one extra attempt.
		checkThread();
  	}

  	String cmdSetPaswd(String paswd)
  	{
  		return getCmd("31", paswd, btencode);
  	}

  	/**
  	 * Sends a validation frame with a fixed password, pauses 100 ms on the calling thread, then a
  	 * type-31 frame carrying _paswd.
  	 */
  	void sendSetPaswd()
  	{
  		BluetoothControl.sendCfg(cmdValid("313233343536"));

  		SystemClock.sleep(100);

  		BluetoothControl.sendCfg(cmdSetPaswd(_paswd));
  	}

  	@Override
  	public void setConnect(boolean conned)
  	{
  		if (conned == false)
  		{
  			btmode = MODE_UNKNOWN;
  			UtilsField.updateBtSt();
  			clear();
  		}
  		else
  		{
	  		btmode = MODE_GET_RAND;
	  		getkey();
	  		checkThread();
	  		sendValid();
	  		UtilsField.updateBtSt();
  		}
  	}

  	@Override
  	public void clear()
   	{
    		_lock.lock();
    		if (_timer != null)
    		{
			_timer.cancel();
			_timer = null;
    		}
    		_lock.unlock();
  	}

	@Override
	public void checkThread()
	{
		runThread();
	}

	private int _validseq = 0;
	/**
	 * One tick: while connected, every fourth tick resends validation until valid and every second
	 * tick reads signal strength. Past the 2000 ms deadline the pending request's _hb is notified,
	 * or EC0174 is returned without a handler; before that, reaching _expire minus 3 answers
	 * EC0177. Both clear _req.
	 */
	public synchronized void runThread()
   	{
		_validseq++;

		_stimer = System.currentTimeMillis();
		if (BluetoothControl.isConnected())
		{
			if (btmode < MODE_VALID)
			{
				if (_validseq % 4 == 0) sendValid();
			}

			if (_validseq % 2 == 0)
			{
				BluetoothControl.onReadRemoteRssi();
			}
		}

   		// 命令超时
   		try
   		{
   			if (_req != null && _stimer > _thtime)
   			{
   				if (_req._hb != null)
   				{
   					_req._hb.sendEmptyMessage(0);
   				}
   				else
   				{
   					UtilsMsg.response(_req._slot, _req._mode, "EC0174");
   				}

   				_req = null;
   			}
   			else if (_req != null && _stimer > (_req._expire - 3))
   			{
				UtilsDialog.hideWaiting();
				UtilsMsg.response(_req._slot, _req._mode, "EC0177");
   				_req = null;
   			}
   		}
   		catch (Exception e)
   		{
			UtilsDialog.hideWaiting();
   		}
   	}

	/**
	 * Frame in hex text: FF55, a length byte of body bytes plus 4, type, body, the CRC-16 of all
	 * that seeded with _crckey, one byte summing every byte after FF55 modulo 256, and a trailing
	 * 00. Type 01 with body 010000 starts "FF550701010000". If hex conversion throws, returns "".
	 */
	public String getCmd(String type, String body, boolean encode)
	{
		int blen = body.length() / 2;

      	// Counts frames from 1 to 255, then wraps to 0.
      	if (++gsSequence > 255)
      	{
      		gsSequence = 0;
      	}

      	// FF55 开头
		String cmd = "";
		int len = 0 + blen + 4;
		cmd = String.format("FF55%02X%s%s", len, type, body);

		int crc16 = 0;
		try {
	    	crc16 = do_crc_16(Hex.hex2char(cmd), _crckey);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		String crc_str = String.format("%04X", crc16);
		
		// Low byte first: a CRC of 0x1A2B is appended as "2B1A".
		cmd = cmd + crc_str.substring(2, 4) + crc_str.substring(0, 2);
		
		char[] rbuf = Hex.hex2char(cmd);
		int chksum = 0;
		// Starting at index 2 leaves the FF and 55 header bytes out of the sum.
		for (int i = 2; i < rbuf.length; i++)
		{
			chksum += rbuf[i];
		}

		cmd = String.format("%s%02X00", cmd, chksum % 256);
		return cmd;
	}

	@Override
	public String getValid()
	{
		return cmdUnLock("01000000");
	}

	public  void sendUnlock()
	{
		BluetoothControl.sendCfg(cmdUnLock(""));
	}

	@Override
	public int bleLock()
	{
		return 0;
	}
	
	@Override
	public int bleUnLock()
	{
		return 0;
	}
	
	/**
	 * cmdLock and cmdUnLock ignore pwd and send type 01 with body 000000 or 010000.
	 */
	public String cmdLock(String pwd)
	{
		return getCmd("01", "000000", btencode);
	}

	public String cmdUnLock(String pwd)
	{
		return getCmd("01", "010000", btencode);
	}

	@Override
	public void initFirmUpdate(OnBleMsg delegate, int crc)
	{
	}

	@Override
	public void sendFirmInfo(String firminfo)
	{
	}

	@Override
	public void sendFirmCheck(String firmidx)
	{
	}

	@Override
	public void sendFirmUpdate(String firmdata)
	{
	}

	@Override
	public void sendFirm(String firmdata)
	{
	}

	public String cmdTrunkClose()
	{
		return getCmd("12", "00080000", btencode);
	}

	/**
	 * "030000" gives the stop frame 05/0000B0; otherwise the body is 01, a pulse byte, B0. The
	 * pulse is the device's stopdelay as two decimal digits, 15 giving 0115B0, and stays 30
	 * without a device or when the delay is 0.
	 */
	public String cmdStart(String pwd)
	{
		if (pwd.equals("030000")) return getCmd("05", "0000B0", btencode);	// 熄火
		String puls = "30";
		String inter = "B0";
		String sdelay = "30";
		TreeNode dev = UtilsField.curdev();

		if (dev != null)
   		{
   			sdelay = dev.get("stopdelay");
  			sdelay = String.format("%02d", dev.getInt("stopdelay"));
		}

		if (!sdelay.equals("00")) puls = sdelay;

		return getCmd("05", "01"+puls+inter, btencode);
	}
	
	@Override
	public boolean isValid()
	{
		return btmode == MODE_VALID;
	}
	
	/**
	 * True from setConnect(true) until setConnect(false), whether or not validation succeeded.
	 */
	public boolean isConnect()
	{
		return btmode != MODE_UNKNOWN;
	}

	@Override
	public String getCmd(String cmdcode, TreeNode node)
	{
		String cmd = "";

		if (cmdcode.equals("303130"))
		{
			cmd = getCmd("10", "000000", btencode);
			if (_req != null) { _req._seq = "10"; }
		}
		else if (cmdcode.equals("303131"))
		{
			cmd = getCmd("10", "010000", btencode);
			if (_req != null) { _req._seq = "10"; }
		}
		else if (cmdcode.equals("303101"))
		{
			cmd = getCmd("11", "000000", btencode);
			if (_req != null) { _req._seq = "11"; }
		}
		else if (cmdcode.equals("303124"))
		{
			cmd = getCmd("05", "0000B0", btencode);
			if (_req != null) { _req._seq = "06"; }
		}
		else if (cmdcode.equals("303125"))
		{
			cmd = getCmd("05", "0000B0", btencode);
			if (_req != null) { _req._seq = "06"; }
		}
		else if (cmdcode.equals("303126"))
		{
			cmd = getCmd("05", "0000B0", btencode);
			if (_req != null) { _req._seq = "06"; }
		}
		else if (cmdcode.equals("303127"))
		{
			cmd = getCmd("05", "0000B0", btencode);
			if (_req != null) { _req._seq = "06"; }
		}
		else if (cmdcode.equals("303120"))
		{
			cmd = cmdStart("020000");
			if (_req != null) { _req._seq = "06"; }
		}
		else if (cmdcode.equals("303121"))
		{
			cmd = cmdStart("030000");
			if (_req != null) { _req._seq = "06"; }
		}
		else if (cmdcode.equals("303122"))
		{
			cmd = cmdStart("070000");
			if (_req != null) { _req._seq = "06"; }
		}
		else if (cmdcode.equals("303103"))
		{
			cmd = getCmd("16", "000000", btencode);
			if (_req != null) { _req._seq = "02"; }
		}
		else if (cmdcode.equals("303110"))
		{
			cmd = getCmd("01", "000000", btencode);
			if (_req != null) { _req._seq = "02"; }
		}
		else if (cmdcode.equals("303111"))
		{
			cmd = getCmd("01", "000000", btencode);
			if (_req != null) { _req._seq = "02"; }
		}
		else if (cmdcode.equals("303115"))
		{
			cmd = getCmd("01", "010000", btencode);
			if (_req != null) { _req._seq = "02"; }
		}
		else if (cmdcode.equals("303116"))
		{
			cmd = getCmd("01", "010000", btencode);
			if (_req != null) { _req._seq = "02"; }
		}
		else if (cmdcode.equals("303343"))
		{
			// Operator "1" sends apn, usr and pwd joined with commas as hex bytes with type 51;
			// otherwise type 50 with a zero body.
			if (node.get("operator").equals("1"))
			{
				cmd = getCmd("51", Hex.bytesToHexString((node.get("apn")+","+node.get("usr")+","+node.get("pwd")).getBytes()), btencode);
			}
			else
			{
				cmd = getCmd("50", "000000", btencode);
			}
		}
		else if (cmdcode.equals("303457"))	// 设置
		{
			cmd = getCmd("1A", "010000", btencode);
		}
		else if (cmdcode.equals("303458"))	// 设置
		{
			cmd = getCmd("1A", "000000", btencode);
		}
		else if (cmdcode.equals("303461"))	// 设置
		{
			// btpkerate becomes one hex byte: 20 gives body 140000.
			cmd = getCmd("19", String.format("%02X", node.getInt("btpkerate"))+"0000", btencode);
		}
		else if (cmdcode.equals("30313C"))	// 设置
		{
			cmd = getCmd("17", "000000", btencode);
		}
		else if (cmdcode.equals("30313D"))	// 设置
		{
			cmd = getCmd("17", "050000", btencode);
		}
		else if (cmdcode.equals("303147"))	// 设置
		{
			cmd = getCmd("15", "010000", btencode);
		}
		else if (cmdcode.equals("303148"))	// 设置
		{
			cmd = getCmd("15", "000000", btencode);
		}
		else if (cmdcode.equals("303530"))	// 设置
		{
			// Both codes need _req set beforehand, as sendCmd does; the raw value waits there for
			// onMessage to save.
			_req._bleparm = node.get("303530");
			cmd = getCmd("18", String.format("%02X", node.getInt("303530"))+"0000", btencode);
		}
		else if (cmdcode.equals("303538"))	// 设置
		{
			_req._bleparm = node.get("303538");
			cmd = getCmd("17", String.format("%02X", node.getInt("303538"))+"0000", btencode);
		}
		
		return cmd;
	}

	@Override
	public synchronized void sendCmd(CmdRequest req)
	{
    	checkThread();
    	
		if (btmode == MODE_VALID && BluetoothControl.isConnected())
		{
			_req  = req;
			String cmd = getCmd(req._trcd, req._keys);

			_stime = System.currentTimeMillis();
			_thtime = _stime + 2000;

			ControllerHelper.addLoadingText("lang.tips.command");
			ControllerHelper.addLoadingText("lang.tips.conn_tcp");
			ControllerHelper.addLoadingText("lang.tips.request");
			ControllerHelper.addLoadingText("lang.tips.wait_srv");
			BluetoothControl.sendCfg(cmd);
			ControllerHelper.addLoadingText("lang.tips.response");
			return;
		}
		else if (req._hb != null)
		{
			req._hb.sendEmptyMessage(0);
		}

		_req = null;
	}

}
