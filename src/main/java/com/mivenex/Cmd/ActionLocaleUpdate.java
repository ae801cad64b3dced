/*
 * Records the widget, config, slot and view id passed to execute, and returns 0 with no further
 * work. type reports "fldcmp", and every delegate callback is empty, so this class never posts a
 * completion message.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

public class ActionLocaleUpdate implements  IAction,IAction.Delegate {
    static boolean _first=true;
    TreeNode _cfg, _widget;
    int _slot, _vid;
    static long _lastqry=0;

    @Override
    public void beginExecute(int ret, TreeNode node) {

    }

    public String type(){
        return "fldcmp";
    }

    @Override
    public int execute(TreeNode widget, TreeNode cfg, TreeNode extra, int slot, int vid) {
        _cfg = cfg;
        _slot=slot;
        _vid=vid;
        _widget=widget;
        return 0;
    }

    @Override
    public void endExecute(int ret, TreeNode node) {

    }

    @Override
    public void finishExecute(int ret, TreeNode node) {
    }

    @Override
    public void exceptionExecute(int ret, TreeNode node) {

    }

    @Override
    public void finish(TreeNode widget, TreeNode cfg) {

    }

}
