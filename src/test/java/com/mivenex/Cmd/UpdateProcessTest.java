package com.mivenex.Cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.mivenex.AppTest;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;


import org.junit.Before;
import org.junit.Test;

/** Job 6: ActionUpdateProcess starts the firmware upgrade on the server and polls until 100. */
public class UpdateProcessTest extends AppTest {
    final ChainTest.Widget widget = new ChainTest.Widget();
    final ActionUpdateProcess proc = (ActionUpdateProcess) CmdHelper.getAction("updprocess");
    final TreeNode keys = new TreeNode();

    @Before
    public void app() {
        start();
    }

    String progress() {
        return proc.recv == null ? "" : proc.recv.get("body.process");
    }

    void poll() {
        tick(2);
    }

    @Test
    public void startThenPollsTo100() {
        keys.set("tid", "T5");
        proc.execute(null, UtilsApp.gsAppCfg().node("actions.update.process.steps.s1"), keys, CmdHelper.getSlot(widget, false), -1);
        assertTrue(waitFor(() -> progress().equals("0")));
        for (String p : new String[]{"25", "50", "75", "100"}) {
            poll();
            assertTrue(waitFor(() -> progress().equals(p)));
        }
        assertTrue(waitFor(() -> !widget.got.isEmpty()));
        assertEquals("880005", proc.recv.get("sys_head.code"));
    }

    @Test
    public void shortCodeRefusedAndAnErrorAnswerEndsPolling() {
        TreeNode step = new TreeNode();
        step.set("code", "88000");
        assertEquals(-1, proc.execute(null, step, keys, 0, -1));
        assertNull(proc._req._req);
        // querying a device whose upgrade never started: the server refuses, each answer goes to the slot
        keys.set("tid", "T6");
        step.set("code", "880005");
        step.set("qrycode", "880005");
        proc.execute(null, step, keys, CmdHelper.getSlot(widget, false), -1);
        assertTrue(waitFor(() -> widget.got.size() == 1));
        poll(); // the first poll goes out whatever the start's answer
        assertTrue(waitFor(() -> widget.got.size() == 2));
        assertEquals("EC0161", proc.recv.get("sys_head.ret_code"));
        poll();
        poll();
        waitFor(() -> widget.got.size() > 2);
        assertEquals(2, widget.got.size());
    }
}
