/*
 * Lists Bluetooth LE devices reported through the MyApplication callback and, when one is tapped,
 * binds it, stores a password for it, or connects to it, depending on app config flags.
 * viewDidLoad builds the list from a config-defined "listview" widget, reads the name prefix
 * filter and adds the current device to the list if a link already exists. The controller is
 * registered as the callback only while visible, so addBle receives names between viewDidAppear
 * and viewDidDisappear. addBle filters by prefix and updates the adapter on the UI thread; the
 * adapter skips duplicate MACs and labels the current device with its link status.
 */
package com.mivenex.Controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

import java.util.ArrayList;

public class BleScanController extends ConfigController implements MyApplication.BleCallback {
	private LeDeviceListAdapter _adapter;
	protected ListView mListView;
	protected View _baseView;
	protected RelativeLayout _root;

	protected boolean _setbg = false;
	/**
	 * Row text color as a config color string; left empty, the layout's own colors are kept.
	 */
	protected String _tcolor = "";
	/**
	 * Required name prefix for listed devices; empty lets every name through.
	 */
	protected String _prefix = "";
	protected TreeNode _tnode;
	
	public BleScanController(Context context) {
	    super(context);
	    _context = context;
	    // canBle is set to false here and only set to true near the end of viewDidLoad.
	    Utils.canBle(false);
	}
	@Override
	public String getName() {
	    return this.getClass().getSimpleName();
	}
	
	@Override
	protected void findView() {
		super.findView();
		_root = this;
	}
	protected void initTitleView() {
	    _titleView.setBtnLeftOnclickListener(new OnClickListener() {
            // 左鍵
            @Override
            public void onClick(View v) {
                ControllerHelper.popControler(true);
            }
        });
	}	
	private void initView() {
		// Any failure to load the view or find the "listview" widget returns early, leaving the
		// list and adapter unset.
		if (loadView(0) != 0) {return;}
		IViewCreator vc = ViewHelper.getCreator(_vid, "listview");
		if (vc == null) {return;}
		mListView = (ListView)vc.getView();
		if (mListView == null) {return;}
		_tnode = vc._node;
		// The app-wide color wins over the widget node's own style.label.color; with neither set,
		// _tcolor stays empty.
		if (!UtilsApp.gsAppCfg().get("widget.root.style.tablecell_label.style.label.color").isEmpty()) {
			_tcolor = UtilsApp.gsAppCfg().get("widget.root.style.tablecell_label.style.label.color");
		}
		else if (_tnode != null && !_tnode.get("style.label.color").isEmpty()) {_tcolor = _tnode.get("style.label.color");}
		_adapter = new LeDeviceListAdapter();
		mListView.setAdapter(_adapter);
		mListView.setOnItemClickListener(new OnItemClickListenerImpl());
	}
	protected void release() {
		// -1 marks an already released view, so repeated calls release it only once.
		if (_vid == -1) {return;}
		ViewHelper.release(_vid);
		_vid = -1;
	}
	@Override
	public void viewDidLoad() {
    	// The current device is read before the views are built, and is used at the end to add it
    	// to the list.
    	TreeNode dev = UtilsField.curdev();
	    findView();
		initView();
	    initTitleView();
	    setBackground("form");
	    setTouchBack(mListView, false);
		// Read before the addBle call below, because addBle filters on this prefix.
		_prefix = UtilsApp.gsAppCfg().get("application.sys.ble_prefix");
		Utils.canBle(true);
		if (BLESend.isConnected() || BLESend.isValid()) {
			if (dev != null) {
				String bn = dev.get("ble_name");
	    		// The first non-empty key wins, in the order ble_name, bt_name, dev_name, tname,
	    		// tid.
	    		if (bn.isEmpty()) {bn = dev.get("bt_name");}
	    		if (bn.isEmpty()) {bn = dev.get("dev_name");}
	    		if (bn.isEmpty()) {bn = dev.get("tname");}
	    		if (bn.isEmpty()) {bn = dev.get("tid");}
				// Goes through addBle, so the current device is hidden too when its name lacks the
				// configured prefix.
				addBle(bn, UtilsField.mac());
			}
		}
	}
	@Override
	public void refreshData(int vid, TreeNode item) {};
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		MyApplication.getInstance().setBleCallback(this);
		ViewHelper.updateField(_vid, UtilsApp.gsSwap().node("nil"));
	}
	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
		// Cleared on disappear so that later scan results no longer reach this list.
		MyApplication.getInstance().setBleCallback(null);
	}
	@Override
	public void addBle(String name, String mac) {
		// Example: with prefix "AB", a device named "XY1" is dropped before reaching the adapter.
		if (!_prefix.isEmpty() && !name.startsWith(_prefix)) {return;}
		Activity activity = ConfigActivity.topActivity();
		// Both the list change and the refresh run on the UI thread, which is where getView reads
		// the list.
		activity.runOnUiThread( new Runnable(){
		    @Override
		    public void run() {
		    	try {
		    		_adapter.addDevice(name, mac);
			    }
		    	catch(Exception e) {;}
		        _adapter.notifyDataSetChanged();
		    }
		});
	}
	/**
	 * Holds a row's views; it is stored in the view's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
	    TextView deviceName;
	    TextView deviceAddress;
	    TextView textView1;
	    TextView textView2;
	}
	private class LeDeviceListAdapter extends BaseAdapter {
	    private ArrayList<Item> mLeDevices;
	    private LayoutInflater mInflator;
	    // name: text shown in the list, display: raw device name
	    class Item {
	    	String name = "";
	    	String display = "";
	    	String mac = "";
	    	public Item(String na, String mc, String _disp) {
				name = na;
				display = _disp;
				mac = mc;
			}
	    }
	    public LeDeviceListAdapter() {
	        super();
	        mLeDevices = new ArrayList<Item>();
	        mInflator = ConfigActivity.topActivity().getLayoutInflater();
	    }
	    public void addDevice(String name, String mac) {
	        if (name == null) {return;}
	        for (Item dev : mLeDevices) {
	            // Duplicates are matched by MAC only, so a later report for a known MAC is ignored
	            // even if its name or link status changed.
	            if (dev.mac != null && dev.mac.equals(mac)) {return;}
	        }
	        String display = name;
	        // The current device matches by name against tid or by MAC. Example: name "X" while
	        // the link is connected but not valid is shown as "X(" plus the lang.device.dict.bt.2
	        // text plus ")".
	        if (name.equals(UtilsField.tid()) || mac.equals(UtilsField.mac())) {
	        	if (BLESend.isValid()) {display = name + "(" + Lang.get("lang.device.dict.bt.1") + ")";}
	        	else if (BLESend.isConnected()) {display = name + "(" + Lang.get("lang.device.dict.bt.2") + ")";}
	        }
	        // The constructor takes (shown text, mac, raw name), so the shown text goes into name
	        // and the raw name into display.
	        mLeDevices.add(new Item(display, mac, name));
	    }
	    public Item getDevice(int position) {
	        return mLeDevices.get(position);
	    }
	    public void clear() { mLeDevices.clear(); }
	    @Override
	    public int getCount() { return mLeDevices.size(); }
	    @Override
	    public Object getItem(int i) { return mLeDevices.get(i); }
	    @Override
	    public long getItemId(int i) { return i; }
	
	    @Override
	    public View getView(int i, View view, ViewGroup viewGroup) {
	        ViewHolder viewHolder;
	        // A new row gets its static labels and colors once; a recycled row keeps them, since
	        // _tcolor does not change after initView.
	        if (view == null) {
	            view = mInflator.inflate(R.layout.listitem_device, null);
	            viewHolder = new ViewHolder();
	            viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
	            viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
	            viewHolder.textView1 = (TextView) view.findViewById(R.id.textView1);
	            viewHolder.textView2 = (TextView) view.findViewById(R.id.textView2);
	            view.setTag(viewHolder);
	            // 預填名稱/位址
	            viewHolder.textView1.setText(Lang.get("lang.ble.info.name"));
	            viewHolder.textView2.setText(Lang.get("lang.ble.info.addr"));
	    		if (_tcolor != null && !_tcolor.isEmpty()) {
		    		viewHolder.deviceAddress.setTextColor(DensityUtil.getArgb(_tcolor));
		    		viewHolder.deviceName.setTextColor(DensityUtil.getArgb(_tcolor));
		    		viewHolder.deviceName.setText("");
		    		viewHolder.deviceAddress.setText("");
		    		((TextView) view.findViewById(R.id.textView1)).setTextColor(DensityUtil.getArgb(_tcolor));
		    		((TextView) view.findViewById(R.id.textView2)).setTextColor(DensityUtil.getArgb(_tcolor));
	    		}
	        } else {
	            viewHolder = (ViewHolder) view.getTag();
	        }
	        Item device = mLeDevices.get(i);
	        final String deviceName = device.name;
	        // An empty name falls back to the unknown_device string resource.
	        if (deviceName != null && deviceName.length() > 0) {viewHolder.deviceName.setText(deviceName);}
	        else {viewHolder.deviceName.setText(R.string.unknown_device);}
	        viewHolder.deviceAddress.setText(device.mac);
	        return view;
	    }
	}
    private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
        	// The position indexes the adapter's list in insertion order.
        	final LeDeviceListAdapter.Item dev = _adapter.getDevice(position);
        	final TreeNode dv = UtilsField.curdev();
            // The modes are checked in order: ble_bind "1" first, then ble_manual "1", otherwise a
            // direct connect; with ble_bind on, the tap always ends at the return below.
            if (UtilsApp.gsAppCfg().get("application.sys.ble_bind").equals("1")) {
            	// 無設備
            	if (dv == null) {
            		// With no current device, binding happens only when ofble_dtype is configured,
            		// and that type is passed along in the swap node. The raw name is used,
            		// without the status suffix.
            		if (!UtilsApp.gsAppCfg().get("application.sys.ofble_dtype").isEmpty()) {
			        	String dname = dev.display;
			        	String dmac = dev.mac;
            			UtilsApp.gsSwap().set("ble.bt_name", dname);
			        	UtilsApp.gsSwap().set("ble.bt_mac", dmac);
			        	UtilsApp.gsSwap().set("ble.bt_dtype", UtilsApp.gsAppCfg().get("application.sys.ofble_dtype"));
			        	CmdHelper.callAction("actions.ble.bind_ble", -1, "");
            		}
            	}
            	// 有設備
            	else if (UtilsField.getDevType(dv).startsWith("ASD")) {
                	String dname = dev.display;
                	String dmac = dev.mac;
  			   		UtilsApp.gsSwap().set("ble.bt_name", dname);
  			   		UtilsApp.gsSwap().set("ble.bt_mac", dmac);
                	CmdHelper.callAction("actions.ble.bind_ble", -1, "");
            	}
            	return;
            }
            // 手動輸入藍芽密碼不自動連線
            else if (UtilsApp.gsAppCfg().get("application.sys.ble_manual").equals("1")) {
            	// Manual mode needs a current device to store the MAC and password in.
            	if (dv == null) {return;}
            	final EditText paswdInput = new EditText(getContext());
            	paswdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);   
            	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
           	 	builder.setTitle(Lang.get("lang.ble.conn.setmsg")).setIcon(
           	       		   android.R.drawable.ic_dialog_info).setView(paswdInput)
           			   	   .setNegativeButton(Lang.get("lang.common.keys.cancel"),null );
           	 	builder.setPositiveButton(Lang.get("lang.common.keys.ok"), new DialogInterface.OnClickListener() {
           		   public void onClick(DialogInterface dialog, int which) {
           			   String paswd = paswdInput.getText().toString();
		        	   String dmac = dev.mac;
			           // A password shorter than 6 characters only raises an alert, and nothing is
			           // saved.
			           if (paswd.length() < 6) {
			        	   UtilsDialog.showAlert("lang.ble.alert.paswd_les6", null);
			           }
			           else {
			        	   // The current device is read again at confirm time and shadows the list
			        	   // item; the MAC was already taken from the list item above.
			        	   TreeNode dev = UtilsField.curdev();
			        	   dev.set("ble_mac", dmac);
			        	   // The password is stored as typed when ble_output is "none"; otherwise
			        	   // it is stored as returned by UtilsBt.getPaswd.
			        	   if (UtilsApp.gsAppCfg().get("application.sys.ble_output").equals("none")) {
			        		   dev.set("bld_paswd", paswd);
			        	   }
			        	   else {
			        		   dev.set("bld_paswd", UtilsBt.getPaswd(paswd));
			        	   }
			        	   // Devices are saved before the link is dropped and the callback
			        	   // cleared, then this controller is closed.
			        	   UtilsField.saveDevs();
			        	   BluetoothControl.disconnect();
			        	   BLESend.setConnect(false);
			        	   MyApplication.getInstance().setBleCallback(null);
			        	   ConfigActivity.topActivity().popController(true);
			           }
           		   }});
           	 	builder.show();
            }
            else {
				if (dv == null) { 
					return;
				}
				androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
			    builder.setIcon(android.R.drawable.ic_dialog_info).setTitle(Lang.get("lang.sys.code.EC0182"))
					   .setNegativeButton(Lang.get("lang.common.keys.cancel"), null);
				builder.setPositiveButton(Lang.get("lang.common.keys.connect"), new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
		        	   // The existing link is dropped and the new MAC is recorded under the
		        	   // current tid before connecting to it.
		        	   BluetoothControl.disconnect();
		        	   BLESend.setConnect(false);
		        	   UtilsVar.setBTMac(UtilsField.tid(), dev.mac);
		        	   BluetoothControl.connect(dev.mac);
		        	   // Clearing the callback before closing stops further scan results from
		        	   // reaching this list.
		        	   MyApplication.getInstance().setBleCallback(null);
		        	   ControllerHelper.popControler(true);
				   }});
				builder.show();
            }
		}
    }
}
