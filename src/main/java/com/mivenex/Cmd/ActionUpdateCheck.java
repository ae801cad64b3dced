/*
 * Asks the server whether the app, its UI configuration or its language pack needs an update, and
 * hands each reported update to the matching action. execute throttles calls unless they are
 * forced, and sendCheck queues transaction 880001 on port 3050 with hCall as the handler. hCall
 * records the time of each successful check in sys.checkupdate, which the next execute reads. It
 * then works through the notify node in a fixed order: UI config, then language, then app update.
 * forceCheck skips the throttle by calling sendCheck directly on the shared static instance.
 */
package com.mivenex.Cmd;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

public class ActionUpdateCheck implements IAction, IAction.Delegate {
    
	protected TreeNode _cfg;
	protected TreeNode recv = new TreeNode();
	CmdRequest      _req = new CmdRequest();
	protected int 	_slot;
	protected int 	_slot2;
	protected int 	_vid; 
	/**
	 * _treq is in seconds and static, so the 10 second guard spans all instances. It is set by
	 * each execute that gets past the throttle, and never by forceCheck.
	 */
	static long _treq = 0;
	static ActionUpdateCheck gsActionUpdateCheck = new ActionUpdateCheck();
	
	ActionUpdateUI gsActionUpdateUI = new ActionUpdateUI();
	ActionUpdateLang gsActionUpdateLang = new ActionUpdateLang();

	@Override
	public void beginExecute(int event, TreeNode xml) {
	}

	@Override
	public void endExecute(int event, TreeNode xml) {
	}

	@Override
	public int execute(TreeNode proPage, TreeNode fldNode, TreeNode keys, int slot, int vid) {
		String force = fldNode.get("force");

		_slot = slot;
		_vid = vid;
		
		long tnow = System.currentTimeMillis()/1000;
		
		// The throttle applies only if neither fldNode nor keys has force set to 1, and neither
		// early return answers the slot. Example: a call 5 seconds after the last attempt returns
		// at once and hides the waiting indicator. A call 20 minutes after the last successful
		// check also returns, since 1200 is below 1800. A request goes out only once 30 minutes
		// have passed.
		if (!force.equals("1") && 
			(keys == null || !keys.get("force").equals("1"))) {
			
			if (tnow - _treq < 10) {
				UtilsDialog.hideWaiting();
				return 0;
			}

			long tu = UtilsVar.getLong("sys.checkupdate");

			if (tnow - tu < 1800) {
				return 0;
			}
		}
		
		_treq = tnow;
		
		sendCheck(keys);
		return 0;
	}
	
	public void sendCheck(TreeNode keys) {
		CmdRequest req = _req;
		
		req._keys = new TreeNode();
		req._cfg = new TreeNode();

		req._keys.copy(keys);
		
		// With the language set to cn the request goes to fixed hosts instead of the Server
		// settings; the port is fixed either way.
		if (Distribute.getLanguage().equals("cn")) {
			req._ip = Server.getIp();
			req._ip = "203.0.113.10";
			req._domain = "primary.example";
			req._domain2 = "secondary.example"; 
			req._domain3 = "tertiary.example";
		}
		else {
			req._ip = Server.getIp();
			req._domain = Server.getDomain();
			req._domain2 = Server.getDomain2(); 
			req._domain3 = Server.getDomain3();
		}
		req._port = 3050;
		req._timeout = Server.getTimeout();

		req._expire = System.currentTimeMillis() + req._timeout;
		req._slot = _slot;
		req._mode = 0;
		req._trcd = "880001";
		req._ret = 999;
		req._h = hCall;
		req._req = CmdBuilder.getTcp(req._trcd, req._keys);

		ConnTcp.putRequest(_req);
	}

	/**
	 * Sends empty keys with the shared instance's _slot, which stays 0 unless execute has been run
	 * on that instance.
	 */
	public static void forceCheck() {
		TreeNode keys = new TreeNode();
		gsActionUpdateCheck.sendCheck(keys);
	}

	@Override
	public void finishExecute(int event, TreeNode xml) {
	}

	@Override
	public void exceptionExecute(int event, TreeNode xml) {
	}

	@Override
	public void finish(TreeNode props, TreeNode cfg) {
	}

    String _upduri;
	/**
	 * Opens _upduri with ACTION_VIEW through a chooser, and only when an installed activity can
	 * handle it; otherwise nothing happens.
	 */
	Handler hOpenUri = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			Intent intent = new Intent();

			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(_upduri));

			Context app = MyApplication.getInstance();
	     	if (intent.resolveActivity(app.getPackageManager()) != null) { 
				intent.resolveActivity(app.getPackageManager());
				Intent chooser = Intent.createChooser(intent, "请选择浏览器");
				MainActivity._mainAct.startActivity(chooser);
			}
		}
	};

	public Handler hCall = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg) {
			
			try {
				if (msg.arg1 == 0) {
					CmdRequest req = (CmdRequest)msg.obj;
					_req = req;
					_req._trecv = recv;
					if (req._rsp.length() > 0) {
						if (TreeJson.parse(recv, req._rsp)) {
							String rpcode = recv.get("sys_head.ret_code");
							if (!rpcode.equals("000000") && !recv.get("sys_head.status").equals("S")) {
								CmdHelper.sendMessage(req._slot, 0, recv);
								return;
							}
							else {
								// The time is stored only for a successful reply, so a failed
								// check does not hold off the next one for 30 minutes.
								String ts = "" + System.currentTimeMillis()/1000;
								UtilsVar.setString("sys.checkupdate", ts); 
								
								TreeNode recvb = recv;
								// The UI config and language entries run only when their update
								// flag is 1, and each one runs on its own, whatever the app update
								// entry says.
								if (recvb.has("notify")) {
									TreeNode notify = recvb.node("notify");

									// 先更新界面菜单
									if (notify.has("updappcfg") && notify.get("updappcfg.update").equals("1")) {
										gsActionUpdateUI.execute(UtilsApp.gsSwap(),
												recvb, notify.node("updappcfg"), 0, 0);
									}

									if (notify.has("updapplang") && notify.get("updapplang.update").equals("1")) {
										gsActionUpdateLang.execute(UtilsApp.gsSwap(),
												recvb, notify.node("updapplang"), 0, 0);
									}

									if (notify.has("updapp")) {
										if (notify.get("updapp.update").equals("1") && !notify.get("updapp.uri").isEmpty()) {
											// upd_force D, with sys.updapp_chk equal to today's
											// date, skips the prompt and returns without answering
											// the slot.
											String upd_force = notify.get("updapp.upd_force");
											String today = DateTime.format("YMd");
											if (upd_force.equals("D") &&
												UtilsVar.getString("sys.updapp_chk").equals(today)) {
												return;
											}
											// A registered updchk action takes over the prompt.
											// Without one, a confirm dialog opens pageuri through
											// hOpenUri, and nothing is shown if pageuri is empty.
											IAction act = CmdHelper.getAction("updchk");
											if (act != null) {
												act.execute(UtilsApp.gsSwap(),
														recvb, notify.node("updapp"), 0, 0);
											}
											else {
												_upduri = notify.get("updapp.pageuri");
		
												if (!_upduri.isEmpty()) {
													UtilsDialog.showConfirm(null,
															Lang.get("lang.usr.update.title"),
															Lang.get("lang.usr.update.message"),
															Lang.get("lang.usr.update.button2"),
															Lang.get("lang.usr.update.button1"),
															null,
															hOpenUri);
												}
											}
										}
									} else {
										// A notify node with no updapp entry ends with event 0 and
										// no data, even when UI or language updates were started
										// above.
										CmdHelper.sendMessage(_slot, 0, null);
										return;
									}
								} else {
									// A reply without notify goes to the slot as it was parsed.
									CmdHelper.sendMessage(req._slot, 0, recv);
									return;
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				CmdHelper.sendMessage(_slot, -1, null);
				return;
			}
			
			// This runs on the paths that have not answered the slot above: a failed request, an
			// empty or unparsed reply, and the app update prompt.
			CmdHelper.sendMessage(_slot, 0, recv);
		}
	};

	@Override
	public String type() {
		return "fldcmp";
	}
}
