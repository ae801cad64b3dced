package com.mivenex.export;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.os.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;
import java.util.*;
import java.io.File;
import com.mivenex.Utils.*;
import com.mivenex.Cmd.*;
import com.mivenex.ble.*;
import com.mivenex.Controller.*;
import com.mivenex.ViewCreator.*;
import com.mivenex.View.*;
import com.allure.thirdlogin.*;
import com.allure.thirdlogin.share_media.*;

public class UtilsDialog {
    public static void showWaiting() {  }
    public static void hideWaiting() {  }
    public static void showConfirm(Context ctx, String title, String msg, String btnOk, String btnCancel, Handler hCancel, Handler hOk) {  }
    public static void showConfirm(String langKey, Handler hCancel, Handler hOk) {  }
    public static void showAlert(String langKey, Handler h) {  }
    public static void showAlert(String title, String msg, String btn, Handler h) {  }
    public static void showResponse(TreeNode rsp, Handler h) {  }
}
