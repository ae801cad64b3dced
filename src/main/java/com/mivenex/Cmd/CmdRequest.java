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

public class CmdRequest {
    CmdRequest() {}
    public TreeNode _keys;
    TreeNode _cfg;
    String _ip;
    String _domain;
    String _domain2;
    String _domain3;
    int _port;
    int _timeout;
    public long _expire;
    public int _slot;
    public int _mode;
    public String _trcd;
    int _ret;
    public Handler _h;
    public Handler _hb;
    public Handler _hbs;
    String _req;
    public String _rsp;
    TreeNode _trecv;
    public String _seq;
    public String _bleparm;
}
