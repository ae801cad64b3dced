package com.mivenex.Cmd;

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
import com.mivenex.ble.*;
import com.mivenex.Controller.*;
import com.mivenex.ViewCreator.*;
import com.mivenex.View.*;
import com.allure.thirdlogin.*;
import com.allure.thirdlogin.share_media.*;

public class CmdHelper {
    public static void viewAction(int vid, TreeNode widget, TreeNode cfg, IAction.Delegate del, String trans) {  }
    public static void callAction(String action, int vid, String trans) {  }
    static IAction getAction(String type) { return null; }
    public static void sendMessage(int slot, int ret, TreeNode rsp) {  }
    static void delSlot(int slot) {  }
    static int getSlot(IAction.Delegate del, boolean loading) { return 0; }
    static void setLoadStep(String step) {  }
}
