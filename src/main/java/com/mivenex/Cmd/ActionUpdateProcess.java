/*
 * Starts a server-side job and polls it until it reports progress 100, passing each progress value
 * to the page's process view. execute sends the start request under code and then posts pollTask,
 * which calls queryProc to send qrycode with the same keys. hCall handles both kinds of reply: it
 * reports errors and completion to the slot, and otherwise schedules the next poll 2 seconds
 * later. Polling stops on completion, on an error reply, on an exception, after ten failed
 * replies, or on a reply whose code is not qrycode.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;

public class ActionUpdateProcess implements IAction, IAction.Delegate, ICommand {
	protected TreeNode _cfg;
	protected int _slot;
	protected int _vid;
	protected IViewCreator _proc;
	CmdRequest _req = new CmdRequest();
	protected TreeNode recv;
	/**
	 * _map keeps the keys from execute, so every poll sends the same ones.
	 */
	protected TreeNode _map = new TreeNode();
	protected static String[] _cmds; 
	protected String _trcd;
	/**
	 * _retry is static and is reset only by execute. It counts failed or empty replies across the
	 * whole run; a reply that parses but lacks process does not count, so such replies keep
	 * polling without limit.
	 */
	static int _retry;
    
	/**
	 * Rebuilds the shared _req for the query. _trcd must already be set by execute, since it is
	 * both the transaction code sent here and the code that replies are matched against.
	 */
	public void queryProc() {
		CmdRequest req = _req;
		
		req._keys = new TreeNode();
		req._cfg = new TreeNode();
		if (_cfg != null)
			req._cfg.copy(_cfg);
		req._keys.copy(_map);

		req._ip = Server.getIp();
		req._domain = Server.getDomain();
		req._domain2 = Server.getDomain2();
		req._domain3 = Server.getDomain3();
		req._port = Server.getPortCmd();
		req._timeout = Server.getTimeout();

		req._expire = System.currentTimeMillis() + req._timeout;
		req._slot = _slot;
		req._mode = 0;
		req._trcd = _trcd;
		req._ret = 999;
		req._h = hCall;
		req._req = CmdBuilder.getTcp(_trcd, req._keys);

		ConnTcp.putRequest(_req);
	}

	/**
	 * hPoll only carries pollTask; its own handleMessage is empty.
	 */
	Handler hPoll = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
        	
        }
    };

    Runnable pollTask = new Runnable() {
        @Override
        public void run() {
        	queryProc();
        }
    };

	public Handler hCall = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg) {
			String qryCode = "";
			
			if (recv == null)
				recv = new TreeNode();
			else
				recv.clear();
			
			try {
				if (msg.arg1 == 0) {
					CmdRequest req = (CmdRequest)msg.obj;
					_req = req;
					_req._trecv = recv;
					if (req._rsp.length() > 0) {
						if (TreeJson.parse(recv, req._rsp)) {
							recv.set("req_rsp", "1");
							// qryCode stays empty when parsing fails, which still allows a retry
							// poll.
							qryCode = recv.get("sys_head.code");
							
							if (!recv.get("sys_head.ret_code").equals("000000") && 
								!recv.get("sys_head.status").equals("S")) {
								// 错误码！
								CmdHelper.sendMessage(_slot, 0, recv);
								return;
							}

							TreeNode body = recv.node("body");
            				// A reply without process only keeps polling. Process exactly 100 ends
            				// the run with event 0 and the reply, and any other value only updates
            				// the view.
            				if (!body.get("process").isEmpty()) {
								if (_proc != null) {
				        			TreeNode tr = new TreeNode();
				        			tr.set("process", body.get("process"));
									_proc.updateField(tr);
								}
	            				if (body.get("process").equals("100")) {
									CmdHelper.sendMessage(_slot, 0, recv);
	            					return;
	            				}
            				}
						} else
							_retry++;
					} else
						_retry++;
				}
				else {
					_retry++;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				CmdHelper.sendMessage(_slot, -1, null);
				return;
			}
			
			// Example: the reply to the start request carries its own code. If that code differs
			// from qrycode, no poll is added here, and the one execute posted keeps the chain
			// going. Once _retry reaches 10, polling stops without answering the slot.
			if (_retry < 10 && (qryCode.isEmpty() || 
						      (!qryCode.isEmpty() && qryCode.equals(_trcd))) ) {
				// The next poll is posted to hPoll on the main looper and reuses the same keys copied
				// into _map. A poll still pending from execute is replaced, so one chain polls.
				hPoll.removeCallbacks(pollTask);
				hPoll.postDelayed(pollTask, 2000);
			}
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
	 * requestCode is checked only after the state and the progress view are set up, so a short
	 * code still resets the view to 0, then returns -1 with no request and no poll.
	 */
	@Override
	public int execute(TreeNode proPage, TreeNode fldNode, TreeNode keys, int slot, int vid) {
		String requestCode = fldNode.get("code");
		
		CmdRequest req = _req;
		
		_cfg = fldNode;
		_slot = slot;
		_vid = vid;
		_map.copy(keys);
		_retry = 0;

		_trcd = fldNode.get("qrycode");
		_proc = ViewHelper.getCreator(vid, "process"); 		
		if (_proc != null) {
			TreeNode tr = new TreeNode();
			tr.set("process", "0");
			_proc.updateField(tr);
		}

		if (requestCode.length() < 6) {
			MainActivity._mainAct.hideWaiting();
			return -1;
		}
		
		req._keys = new TreeNode();
		req._cfg = new TreeNode();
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
		
		// The first poll is queued right after the start request and does not wait for its reply.
		hPoll.postDelayed(pollTask, 2000);
		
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

	@Override
	public void onRequestCompleted(int result, String strdata) 
	{
	}
}
