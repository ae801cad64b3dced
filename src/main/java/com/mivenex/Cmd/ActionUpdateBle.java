/*
 * Fetches a list of device commands from the server and writes them to a device through BLESend,
 * one entry at a time. execute checks the link, then queues a TCP request for the configured code
 * with hCall as the reply handler. hCall handles both that server reply and each device reply,
 * telling them apart by msg.arg2. The server reply fills the static _cmds and starts sendBle, and
 * each correct echo from the device advances _spos and sends the next entry. The final result goes
 * back to the caller's slot through CmdHelper.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.export.UtilsDialog;

public class ActionUpdateBle implements IAction, IAction.Delegate, ICommand {
	protected TreeNode _cfg;
	protected int _slot;
	protected int _vid;
	protected IViewCreator _proc;
	CmdRequest _req = new CmdRequest();
	protected TreeNode recv;
	
	/**
	 * _cmds, _spos and _retry are static, so every instance shares one command list, one position
	 * and one retry count, and a new server reply resets _cmds and _spos for all of them.
	 */
	protected static String[] _cmds; 
	static int _spos;
	static int _retry;
    
	/**
	 * Sends the step at _spos with operator 1: the first 4 characters of the entry go out as addr
	 * and the remaining 32 as value. Once _spos equals _cmds.length the keys stay empty and only
	 * the blecode transaction is sent, and the reply to that closing command ends the run.
	 */
	public void sendBle() {
		_req._keys.clear();
		_req._trcd = _cfg.get("blecode");
		if (_spos < _cmds.length) {
			_req._keys.set("operator", "1");
			_req._keys.set("addr", _cmds[_spos].substring(0, 4));
			_req._keys.set("value", _cmds[_spos].substring(4));
		}
		// _spos is 1 only after the first entry has been echoed back correctly, so the waiting
		// indicator stays up until the device has confirmed one write.
		if (_spos == 1) {
			MainActivity._mainAct.hideWaiting();
			MainActivity.topActivity().hideWaiting();
		}

		BLESend.sendCmd(_req);
	}
	
	public Handler hCall = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg) {
			if (recv == null)
				recv = new TreeNode();
			else
				recv.clear();
			
			try {
				// arg2 -999 marks a failed send to the device. The same step is resent while
				// _retry is at most 3, and the fourth failure in a row shows the retry prompt
				// instead. hRetry resends that step, and hCancel does nothing, which leaves the
				// run stopped.
				if (msg.arg2 == -999) {
					_retry++;
					if (_retry > 3) {
						UtilsDialog.showConfirm("lang.common.alert.retry_confirm", hCancel, hRetry);
					}
					else
						sendBle();
				} else if (msg.arg2 == 999) {
					CmdRequest req = (CmdRequest)msg.obj;
					_retry = 0;
					// An empty or unparsable device reply also goes to the retry prompt rather
					// than advancing.
					if (req._rsp.length() <= 0 || !TreeJson.parse(recv, req._rsp)) {
						UtilsDialog.showConfirm("lang.common.alert.retry_confirm", hCancel, hRetry);
					} else {
						if (_proc != null && _cmds != null) {
							TreeNode tr = new TreeNode();
							// Progress is the share of entries already confirmed, not counting the
							// one being answered: with 12 entries and _spos at 3 it shows 25.0,
							// and the reply to the closing command shows 100.0.
							tr.set("process", String.format("%.1f", _spos*100.0f/_cmds.length));
							_proc.updateField(tr);
						}
						if (_spos < _cmds.length) {
							// 验证返回值是否正确
							TreeNode tr = _req._trecv.node("body");
							if (!tr.get("addr").equals(_cmds[_spos].substring(0, 4)) ||
								!tr.get("value").equals(_cmds[_spos].substring(4))) {
								UtilsDialog.showConfirm("lang.common.alert.retry_confirm", hCancel, hRetry);
							} else {
								_spos++;
								sendBle();
							}
						} else {
							// Reached on the reply to the closing command sent after the last
							// entry; the device reply goes to the slot with event -1.
							CmdHelper.sendMessage(_slot, -1, _req._trecv);
						}
					}
				}
				else {
					
					// Any other arg2 is the server reply to execute's request, and arg1 0 means it
					// arrived. _req is replaced by the returned request so that later sendBle
					// calls reuse it.
					if (msg.arg1 == 0) {
						CmdRequest req = (CmdRequest)msg.obj;
						_req = req;
						_req._trecv = recv;
						if (req._rsp.length() > 0) {
							if (TreeJson.parse(recv, req._rsp)) {
								recv.set("req_rsp", "1");
								
								// Failure needs both a ret_code other than 000000 and a status
								// other than S, so either success marker alone lets the reply
								// through.
								if (!recv.get("sys_head.ret_code").equals("000000") && !recv.get("sys_head.status").equals("S")) {
									// 错误码！
									CmdHelper.sendMessage(req._slot, 0, recv);
								} else {
									TreeNode body = recv.node("body");
	
									// 准备升级包
									_spos = 0;
									// context is a comma-separated list. Any entry that is not
									// exactly 36 characters rejects the whole list with EC0150
									// before anything is sent. An empty context splits into one
									// empty entry, which fails that length check.
									_cmds = body.get("context").split(",");
									if (_cmds.length > 0) {
										for (int i = 0; i < _cmds.length; i++) {
											if (_cmds[i].length() != 36) {
												UtilsField.setRetCode(recv, "EC0150");
												CmdHelper.sendMessage(_slot, 0, recv);
												return;
											}
										}
										if (_cmds.length > 0)
											sendBle(); // 发送蓝牙升级命令
									}
									else {
										UtilsField.setRetCode(recv, "EC0150");
										CmdHelper.sendMessage(_slot, 0, recv);
									}
								}
							} else {
								recv.clear();
								UtilsField.setRetCode(recv, "EC0150");
								CmdHelper.sendMessage(_slot, 0, recv);
							}
						} 
						else {
								// An empty server reply is shown as an invalid response, and the
								// slot gets -1 with no data.
								UtilsDialog.showAlert("lang.common.alert.invalidResponse", null);
								CmdHelper.sendMessage(_slot, -1, null);
						}
					} else
						CmdHelper.sendMessage(_slot, -1, null);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				CmdHelper.sendMessage(_slot, -1, null);
			}
		}
	};

    Handler hCancel = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Resends the current _spos step; a message with arg1 -1 is ignored.
     */
    Handler hRetry = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
        	if (msg.arg1 == -1) {
        		return;
        	}
        	sendBle();
        }
    };

	@Override
	public String type() {
		return "fldcmp";
	}

	@Override
	public void beginExecute(int event, TreeNode xml) {
	}

	@Override
	public void endExecute(int event, TreeNode xml) {
	}

	@Override
	public void setDelegate(Delegate del) {
	}

	/**
	 * Returns at once with EC0173 when BLESend reports no valid link, before any state is stored.
	 * A code shorter than 6 characters hides the waiting indicators and returns -1 without sending
	 * a request. Otherwise the shared _req is refilled with the caller's keys and the server
	 * endpoint, its timeout sets the expiry, and hCall is set as the reply handler.
	 */
	@Override
	public int execute(TreeNode proPage, TreeNode fldNode, TreeNode keys, int slot, int vid) {
		String requestCode = fldNode.get("code");
		
        if (!BLESend.isValid()) {
        	recv = new TreeNode();
        	MediaUtil.onError("EC0173");
        	UtilsField.setRetCode(recv, "EC0173");
			CmdHelper.sendMessage(slot, 0, recv);
			return -1;
        }

		_cfg = fldNode;
		_slot = slot;
		_vid = vid;

		_proc = ViewHelper.getCreator(vid, "process"); 		

		if (requestCode.length() < 6) {
			MainActivity._mainAct.hideWaiting();
			MainActivity.topActivity().hideWaiting();
			return -1;
		}
		
		CmdRequest req = _req;
		
		req._keys = new TreeNode();
		req._cfg = new TreeNode();
		if (fldNode != null)
			req._cfg.copy(fldNode);
		req._keys.copy(keys);

		req._ip = Server.getIp();
		req._domain = Server.getDomain();
		req._domain2 = Server.getDomain2();
		req._domain3 = Server.getDomain3();
		req._port = Server.getPortCmd();
		req._timeout = Server.getTimeout();

		req._expire = System.currentTimeMillis() + req._timeout;
		req._slot = slot;
		req._mode = 0;
		req._trcd = requestCode;
		req._ret = 999;
		req._h = hCall;
		req._req = CmdBuilder.getTcp(requestCode, req._keys);

		ConnTcp.putRequest(_req);
		
		return 0;
	}

	@Override
	public int send(String datas, TreeNode proPage, TreeNode fldNode, int slot,
			int vid) {
		return 0;
	}

	@Override
	public void finishExecute(int event, TreeNode xml) {
		// Forwards the event to the stored slot first and only then removes the slot.
		CmdHelper.sendMessage(_slot, event, xml);
		CmdHelper.delSlot(_slot);
	}
	
	@Override
	public void exceptionExecute(int event, TreeNode xml) {
		CmdHelper.sendMessage(_slot, event, xml);
		CmdHelper.delSlot(_slot);
	}
	@Override
	public void finish(TreeNode props, TreeNode cfg) 
	{
	}
	
	public void onAlert()
	{
	}

	@Override
	public void onRequestCompleted(int result, String strdata) 
	{
	}
}
