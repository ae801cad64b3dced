/*
 * Reacts to the app and notify sections of server responses. checkResp runs a configured action
 * chain, starts an offline BLE command query or hands the blecmd node to ActionBleCmdOff, replaces
 * pay info, saves an updated device and shows tips. checkNotify handles only the blecmd part.
 * checkAction starts UI and language updates and an app update check. _upduri is static state that
 * checkAction sets and hOpenUri reads when the confirm dialog's handler fires.
 */
package com.mivenex.Cmd;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.ble.BLESend;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

public  class CmdTransfer {
    /**
     * Page address for the fallback update prompt, set by checkAction just before its confirm
     * dialog is shown.
     */
    static String	_upduri = "";
    static ActionUpdateUI gsActionUpdateUI = new ActionUpdateUI();
    static ActionUpdateLang gsActionUpdateLang = new ActionUpdateLang();

    /**
     * Opens _upduri through a chooser from MainActivity._mainAct, and only when some installed
     * activity can view the address.
     */
    static Handler	hOpenUri = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Intent		intent = new Intent();

            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(_upduri));
            Context context = MyApplication.getInstance();
            PackageManager packageManager = context.getPackageManager();
            if (intent.resolveActivity(packageManager) != null) {
                intent.resolveActivity(packageManager);
                MainActivity._mainAct.startActivity(Intent.createChooser(intent, "请选择浏览器"));
            }
        }
    };

    public static void checkNotify(TreeNode rsp) {
        /*
         * 接收报文判断系统通知功能
         *
         * */

        rsp.get("sys_head.code");
        // When blecmd is enabled and the response's tid matches the current device, pending
        // offline commands are queried if BLE is usable; otherwise the EC0190 text is shown. Any
        // other enable value passes the blecmd node to ActionBleCmdOff.
        if(rsp.has("app") && rsp.has("app.blecmd")) {
            if( rsp.get("app.blecmd.enable").equals("1") ) {
                TreeNode curdev = UtilsField.curdev();
                if(curdev!=null && UtilsField.tid().equals(rsp.get("body.tid")))
                {
                   if(BLESend.isValid())
                    SendAction.queryOfflineCmd(true);
                   else
                       MainActivity.topActivity().showTips(Lang.get("lang.sys.code.EC0190"),null,5000);
                }
            } else {
                ActionBleCmdOff.offlineCmd(rsp.node("app.blecmd"));
            }
        }
    }

    public static void checkResp(TreeNode rsp) {
        /**  检测不加密的通用系统应答报文中的app结构,处理通知项

         <app>
         <tips enable='1' title='zzzz' msg='xxxxxx'/>
         <updpay>1</updpay>
         </app>
         */
        if (rsp == null)	return;
        // An action is run only when its name exists in the app config, as a chain with no view
        // (-1) and no session.
        if (rsp.has("app.actions") ) {
            if (rsp.has("app.actions.action")) {
                String name = rsp.get("app.actions.action");
                if(UtilsApp.gsAppCfg.has(name)) {
                    CmdHelper.viewAction(-1,null,rsp.node("app.actions"),null,"");
                }
            }
        }

        if(rsp.has("app.blecmd")) {
            if( rsp.get("app.blecmd.enable").equals("1") ) {
                TreeNode curdev = UtilsField.curdev();
                if(curdev!=null && UtilsField.tid().equals(rsp.get("body.tid")))
                {
                    if(BLESend.isValid())
                        SendAction.queryOfflineCmd(true);
                    else
                        MainActivity.topActivity().showTips(Lang.get("lang.sys.code.EC0190"),null,5000);
                }
            } else {
                ActionBleCmdOff.offlineCmd(rsp.node("app.blecmd"));
            }
        }

        // Pay info in the app config is replaced wholesale by the response's app.pay node.
        if( rsp.get("app.updpay").equals("1") ) {
            UtilsApp.gsAppCfg().node("payinfo").replace(rsp.node("app.pay"));
        }

        if( rsp.get("app.upddevcfg").equals("1")) {
            //更新配置文件中的设备
            TreeNode	devcfg = rsp.node("devcfg");
            TreeNode	curdev = UtilsField.getDevice(devcfg.get("tid"));
            if( curdev != null && devcfg != null ) {
                curdev.copy(devcfg);
                UtilsField.saveConfig();
            }
        }
        if( rsp.get("app.tips.enable").equals("1")) {
            TreeNode tips = rsp.node("app.tips");
            String title = tips.get("title");
            String msg = tips.get("msg");
            String icon = tips.get("icon");
            // The short icon names map to bundled images, and any other value is passed to
            // showTips unchanged as a path.
            switch(icon) {
                case "suc":
                    icon = "images/cmd_suc.png";
                    break;
                case "info":
                    icon = "images/cmd_info.png";
                    break;
                case "warn":
                    icon = "images/cmd_warn.png";
                    break;
                default:
                    break;
            }
            if( !msg.isEmpty() )
                UtilsTips.showTips(title,msg,icon);
        }
    }

    static  void checkAction(TreeNode rsp) {
        if (rsp.has("notify")) {
            /*
            检测下载更新的通知功能
            */
            TreeNode 	notify = rsp.node("notify");
            // The UI config update and the language update are checked and started independently
            // of each other and of the app update below.
            if( notify.has("updappcfg") && notify.get("updappcfg.update").equals("1") ) {
                gsActionUpdateUI.execute(UtilsApp.gsSwap(), rsp, notify.node("updappcfg"),0,0);
            }
            if( notify.has("updapplang") && notify.get("updapplang.update").equals("1") ) {
                gsActionUpdateLang.execute(UtilsApp.gsSwap(), rsp, notify.node("updapplang"),0,0);
            }
            if( !notify.has("updapp") || !notify.get("updapp.update").equals("1") )
                return;
            if( notify.get("updapp.uri").isEmpty() )
                return;
            String		upd_force = notify.get("updapp.upd_force");
            String		today = DateTime.format("YMd");
            // With upd_force "D" the check runs at most once per day: if sys.updapp_chk equals
            // today's YMd date, nothing happens. Any other upd_force value checks every time.
            if( !upd_force.equals("D") || !UtilsVar.getString("sys.updapp_chk").equals(today) ) {
                // A registered updchk action takes over the update. Without one, a confirm dialog
                // is shown only when updapp.pageuri is non-empty, and confirming opens that page.
                IAction action = CmdHelper.getAction("updchk");
                if (action != null)
                    action.execute(UtilsApp.gsSwap(),rsp,notify.node("updapp"),0,0);
                else {
                    _upduri = notify.get("updapp.pageuri");
                    if( !_upduri.isEmpty() ) {
                        UtilsDialog.showConfirm(null,Lang.get("lang.usr.update.title"),Lang.get("lang.usr.update.message"),Lang.get("lang.usr.update.button2"),Lang.get("lang.usr.update.button1"),null,hOpenUri);
                    }
                }
            }
        }
    }
}
