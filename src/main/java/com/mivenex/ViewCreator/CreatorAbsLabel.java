package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsLabel extends IViewCreator {
	AutoFitTextView _label;
	ImageView _img;
	/**
	 * Raw value behind the label: set from defval in create when the node has a field, replaced by
	 * FormatterHelper.getval in updateField, and written back by setField when no format.struct is
	 * configured.
	 */
	String _sval="";
	/**
	 * Key looked up in the data node to choose an entry of the "visibile" table; taken from
	 * visibile.field, else from field.
	 */
	String _hidden_field;
	
	/**
	 * Uses _node, not the node argument: when the localized field name is non-empty and _node
	 * holds a value under the raw field key, that value is shown, otherwise the localized label.
	 */
	public void changeLang(TreeNode node) {
		if(!Lang.get(_node, "field").isEmpty()) {
			String l=_node.get(_node.get("field"));
			if(!l.isEmpty()) {
				_label.setText(l);
			} else {
				String label=Lang.get(_node, "label");
				_label.setText(label);			
			}
			
		} else {
			String label=Lang.get(_node, "label");
			_label.setText(label);			
		}
	}
	
	/**
	 * Recomputes il/it/iw/ih through initSize and re-applies the create layout, taking the icon
	 * geometry from _prect, the copy of the rect given to create.
	 */
	public void onResize() {
				initSize();

				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);			
			    param.leftMargin=(int) il;
				param.topMargin=(int) it;
				param.width=(int) iw;	
				param.height= (int) ih;
				if(!_node.get("icon").isEmpty()) {
					android.widget.RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);			
					// For a parent height of 100px the icon is 60x60, starts 10px above the label
					// top, and the label moves 60px right to make room.
					param1.topMargin=(int) ( param.topMargin - _prect.height()*0.1f);
					param1.width=(int) (_prect.height()*0.6);	
					param1.height= (int) (_prect.height()*0.6f);	
					param1.leftMargin=(int) il;
					param.leftMargin=(int) (il+_prect.height()*0.6);
					// _img exists here because create builds it whenever the same node has a
					// non-empty icon.
					_img.setLayoutParams(param1);
				}
				_label.setLayoutParams(param);
	}
	
	/**
	 * Returns the label height when the node has "hasspace", otherwise 0.
	 */
	public int create(final int vidx,MyRelativeLayout parent, TreeNode node, Rect rect, float trans) {
		super.create(vidx, parent, node, rect, trans);
		_label=new AutoFitTextView(parent.getContext());
		_vidx=vidx;
		_gv=_label;		
		_vidx=vidx;
		_trans=parent.trans();
		_prect=new Rect(rect);
		_node=node;
		_parent=parent;
		
		initSize();

		// 控制文字行数
		_label.setLines(1);
		
		// Branches are tested in order and only the first matching mode sets the text.
		if(node.get("copyright").equals("1")) {
			//版权
			String field_prefix= Lang.get(_node, "field_prefix");
			String label="";
			if(UtilsApp.gsAppCfg().get("application.sys.copyright").isEmpty()) {
				label=field_prefix + Distribute.getAppName();
			} else {
				label=field_prefix+  UtilsApp.gsAppCfg().get("application.sys.copyright");
			}

			label+=" "+DateTime.format("Y");
			
			String label_subfix= Lang.get(_node, "field_subfix");
			label+=label_subfix;
			
			_label.setText(label);	
			
		} else if(node.get("version").equals("1")) {
			//版本
			String field_prefix= Lang.get(_node, "field_prefix");
			String label="";
			// Without a prefix the version gets a "V", so version 1.2 shows "V1.2"; language="1"
			// appends "-L" and lang.version.
			if(field_prefix.isEmpty()) {
				label="V"+Distribute.getAppVersion();
			} else {
				label=field_prefix +Distribute.getAppVersion();
			}
			
			if(_node.get("language").equals("1")) {
				label+="-L"+Lang.get("lang.version");
			}
			_label.setText(label);	
			

		} else if(node.get("agreement").equals("1")) {

			// Anchors use the hrefs 'service', 'privacy' and optionally 'other', which MyClickSpan
			// receives below; a localized "html" entry replaces the whole built string.
			if(Lang.get(node,"html").isEmpty()) {
				String label=Lang.get(_node, "field_prefix")+"<big> <a href='service'>"+ Lang.get(_node, "service")+ "</a> </big>" +Lang.get(_node, "quota");
				label+="<big> <a href='privacy'>"+Lang.get(_node, "privacy")+"</a> </big>";				
				if(!Lang.get(_node, "other").isEmpty()) {
					label+="<big> <a href='other'>"+Lang.get(_node, "other")+"</a> </big>";
				}

				_label.setText(Html.fromHtml(label));				
			} else {
				_label.setText(Html.fromHtml(Lang.get(node,"html")));				
			}
	
			// Needed so taps on the link spans reach their click handlers.
			_label.setMovementMethod(LinkMovementMethod.getInstance());
			
			CharSequence text = _label.getText();
			if (text instanceof Spannable) {
				int end = text.length();
				Spannable sp = (Spannable) _label.getText();
				URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
				// Rebuilds the text with every URLSpan swapped for a MyClickSpan holding the same
				// href, so taps go to MyClickSpan rather than default URL handling.
				SpannableStringBuilder style = new SpannableStringBuilder(text);
				style.clearSpans();// should clear old spans
				for (URLSpan url : urls) {
					MyClickSpan myURLSpan = new MyClickSpan(url.getURL());
					style.setSpan(myURLSpan, sp.getSpanStart(url),
							sp.getSpanEnd(url),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
				}
				_label.setText(style);
			}				
			
		} else if(!Lang.get(node, "field").isEmpty()) {
			//是否绑定 和key的数据及代码
			if(node.get(node.get("field")).isEmpty()) {
				// Only when the node holds no value under the field key; otherwise the text stays
				// empty until updateField renders the data.
				String label=Lang.get(_node, "field_prefix")+Lang.get(_node, "quota");
				label+=Lang.get(node, "label");
				label+=Lang.get(_node, "split");
				String label_subfix= Lang.get(_node, "field_subfix");
				label+=label_subfix;
				
				_label.setText(label);
			}
		} else if(!_node.get("label").isEmpty())  {
			// Text is prefix, quota, label, split and subfix concatenated; any part may be empty.
			String label=Lang.get(_node, "field_prefix")+Lang.get(_node, "quota");
			label+=Lang.get(node, "label");
			label+=Lang.get(_node, "split");
			
			String label_subfix= Lang.get(_node, "field_subfix");
			label+=label_subfix;
			
			_label.setText(label);			
			
		} else if(!_node.get("html").isEmpty())  {
			
			_label.setText(Html.fromHtml(_node.get("html")));
			
		} else if(!_node.get("deftext").isEmpty())  {
			
			_label.setText(_node.get("deftext"));
		}

		if(_node.has("field")) {
			if(_sval.isEmpty()) {
				// Gives setField a value before any updateField has run.
				_sval=_node.get("defval");
			}				
		}

		styleListBackground(_label,null);
		styleAbsLabel(_label);
		
		// 是否可视
		if(!node.get("visibile.default").equals("1")) {
			// Hidden unless visibile.default is exactly "1"; updateField may show it later.
			_label.setVisibility(View.GONE);
		}
		
		_label.setSizeToFit(true);	                    
		// Caps the text at 75% of the label height: ih of 80px at density 2 is 40dp, so at most
		// 30dp.
		_label.setMaxTextSize(TypedValue.COMPLEX_UNIT_DIP,  (DensityUtil.px2dip(_parent.getContext(),ih)*0.75f) );
		
	    // Must be set before the updateField call below, which reads _hidden_field.
	    if((_hidden_field=node.get("visibile.field")).isEmpty()) {
	    	_hidden_field=node.get("field");
	    } else if(_hidden_field.equals("sysrun.trcd")) {
	    	_hidden_field="sysrun.trcd";
	    }
	    
		// The bound value is placed in a temporary node under the field key and passed through
		// updateField, so the label shows it at creation.
		if(ViewHelper.hasBind(node)) {
			TreeNode buf=new TreeNode();
			buf.set(_node.get("field"), ViewHelper.getBind(node));
			updateField(buf);
		}
	    
		android.widget.RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);			
        param.leftMargin=(int) il;
		param.topMargin=(int) it;
		param.width=(int) iw;	
		param.height= (int) ih;
		
		String icon=_node.get("icon");
		if(!icon.isEmpty()) {

			android.widget.RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);			
			// Same icon geometry as onResize, computed from the rect argument.
			param1.topMargin=(int) ( param.topMargin - rect.height()*0.1f);
			param1.width=(int) (rect.height()*0.6);	
			param1.height= (int) (rect.height()*0.6f);	
			param1.leftMargin=(int) il;
			param.leftMargin=(int) (il+rect.height()*0.6);
			
			_img=new ImageView(parent.getContext());
			_img.setBackground( ImageLoader.getDrawable(ConfigActivity.topActivity(), icon));
			
			parent.addView(_img, param1);
		}	

		// Actions are attached before the label joins the parent.
		setActions(_label);
	    
		parent.addView(_label, param);

		if(_node.has("hasspace")) {
			return param.height;
		} else {
			return 0;
		}
	}
	
	/**
	 * Uses "style"+npre when _node has it, else "style"; colour defaults to black, then font, then
	 * a background image or layer drawable.
	 */
	public void updateStyle(String npre) {

				TreeNode style;

				if(_node.has("style"+npre)) {
					style=_node.node("style"+npre);
				} else {
					style=_node.node("style");
				}
				
				if(style.has("label")) {
					String color=style.get("label.color");
					if(!color.isEmpty()) {
						_label.setTextColor(DensityUtil.getRgb(color));
					} else {
						_label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));		
					}
				} else {
					_label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));		
				}		

				// 每次进入读取字体
				String label_font= style.get("label.font");
				if(!label_font.isEmpty()) {
					Typeface typeFace=FontUtil.getFont(_label.getContext(), label_font);
					if(typeFace!=null) {
						_label.setTypeface(typeFace);						
					}
				}		
				
				String bg_label=style.get("label.background");
				if(!bg_label.isEmpty()) {
					_label.setBackground((ImageLoader.getDrawable(_label.getContext(),bg_label)));
			    } else if(style.has("label.layer")){
			    	_label.setBackground(DensityUtil.getLayer(style.node("label.layer")));			
			    }			
			
			    // Applied last, so a colour from the linked app-config node overrides the style
			    // colour.
			    if(!_node.get("stylelink_color").isEmpty())  {
					String sltyn= _node.get("stylelink_color");
					String slbc= UtilsApp.gsAppCfg().node(sltyn).get("style.label.color");
					if(!slbc.isEmpty()) {
						_label.setTextColor(DensityUtil.getRgb(slbc));
					}		
				}
		
	}

	public boolean verify() {
		return false;
	}

	/**
	 * With format.struct only a non-empty formatted text is written; otherwise _sval is written as
	 * is. Returns true in every case.
	 */
	public boolean setField(TreeNode db) {
		String field=_node.get("field");
		if(!_node.get("field").isEmpty()) {
			if(_label!=null) {
				if(!_node.get("format.struct").isEmpty()) {
					String text=FormatterHelper.get(_node, db);
					if(!text.isEmpty() && !field.isEmpty()
							) {
						db.set(field, text);
					}
				} else {
					db.set(_node.get("field"),_sval);
				}
			}
		}
		return true;
	}

	/**
	 * Order: role check, field presence, visibility table, conditional style and colours, then
	 * text; each early exit returns true.
	 */
	public boolean updateField(final TreeNode db) {

				TreeNode visibile;
				visibile=_node.node("visibile");

				String field = _node.get("field");

				if(db==null) {
					return true;
				}
				
				// A failed role check hides the label and skips every later step.
				if(ViewHelper.checkRole(_node)) {
					//唯读及角色检查
				} else {
					if(_label.getVisibility()==View.VISIBLE) {
						_label.setVisibility(View.GONE); 
					}	
					return true;
				}
				
				// A node without a field key is only made visible.
				if(!_node.has("field")) {
					//无field,默认唯读
					if(_label.getVisibility()==View.GONE) {
						_label.setVisibility(View.VISIBLE); 
					}					
					return true;
				}
				
				//是否可见检查 高优先级,绝对隐藏 唯读在此也检查了
				if(!_hidden_field.isEmpty()) {
					if(_hidden_field.equals("sysrun.trcd")) {
						_hidden_field="sysrun.trcd";
					}
					
					// Data value "2" selects visibile.2; an empty value selects "empty" when
					// configured, else "default"; an empty entry also falls back to "default".
					// Only "1" or "true" keeps the label shown.
					String db_hidden_field=db.get(_hidden_field);
					if(db_hidden_field.isEmpty()) {
						if(!visibile.get("empty").isEmpty()) {
							db_hidden_field="empty";
						} else {
							db_hidden_field="default";
						}
					}
					
					String shidden=visibile.get(db_hidden_field);
					if(shidden.isEmpty()) {
						shidden=visibile.get("default");
					}
					if(!shidden.equals("1")
							&& !shidden.equals("true")
							) {
						if(_label.getVisibility()==View.VISIBLE) {
							_label.setVisibility(View.GONE); 
						}	
						return true;
					} else {

						if(_label.getVisibility()==View.GONE) {
							_label.setVisibility(View.VISIBLE); 
						}	
					}					
				}
					
				String stylefield=_node.get("stylefield");
				String sfvalue=db.get(stylefield);

				// Runs only when stylefield is set and the data holds a value under it.
				if(!stylefield.isEmpty() && !sfvalue.isEmpty()
						) {
					String stylename=FormatterHelper.getStyle(_node, db);
					updateStyle(stylename);			
					
					if(_node.get("temp.enable").equals("1")) {
						// With temp.gt 40 and temp.lt 0, a temperature of 45 uses gtclr and
						// gtlevel, -5 uses ltclr and ltlevel, and 40 or 20 use the defaults; the
						// level goes into the data under temp.field.
						int temp=db.getInt("lloc.temp");
							
							if(temp>_node.getInt("temp.gt") ) {
								String gtc=_node.get("temp.gtclr");								
								if(!gtc.isEmpty()) {
									_label.setTextColor(DensityUtil.getRgb(gtc));
								}
								
								String gtf=_node.get("temp.field");
								if(!gtf.isEmpty()) {
									db.set(gtf, _node.get("temp.gtlevel"));
								}
							} else
							if(temp<_node.getInt("temp.lt") ) {

								String lt=_node.get("temp.ltclr");
								if(!lt.isEmpty()) {
									_label.setTextColor(DensityUtil.getRgb(lt));
								}
								
								String ltf=_node.get("temp.field");
								if(!ltf.isEmpty()) {
									db.set(ltf, _node.get("temp.ltlevel"));
								}
							} else {

								String de=_node.get("temp.defclr");
								if(!de.isEmpty()) {
									_label.setTextColor(DensityUtil.getRgb(de));
								}
								
								String ltf=_node.get("temp.field");
								if(!ltf.isEmpty()) {
									db.set(ltf, _node.get("temp.deflevel"));
								}
							}
				
					} else if(_node.get("volt.enable").equals("1")) {
					
						// Voltage has two bands only: above volt.gt, or the default.
						if(db.getInt("lloc.volt")>_node.getInt("volt.gt") ) {
							String gtc=_node.get("volt.gtclr");								
							if(!gtc.isEmpty()) {
								_label.setTextColor(DensityUtil.getRgb(gtc));
							}
							
							String gtf=_node.get("volt.field");
							if(!gtf.isEmpty()) {
								db.set(gtf, _node.get("volt.gtlevel"));
							}
						} else {
							String voltdc=_node.get("volt.defclr");								
							if(!voltdc.isEmpty()) {
								_label.setTextColor(DensityUtil.getRgb(voltdc));
							}
							
							String voltdf=_node.get("volt.field");
							if(!voltdf.isEmpty()) {
								db.set(voltdf, _node.get("volt.deflevel"));
							}
						}
					}
				}		
				
				// Without a field name no text is rendered.
				if(field.isEmpty()) {
					return true;
				}
				
				if(_label!=null) {		

					// Version labels keep the text set in create.
					if(_node.get("version").equals("1")) {
						return true;
					}

					String text="";
					// A bound value overrides whatever the data holds for this field.
					if(ViewHelper.hasBind(_node)) {
						String v=ViewHelper.getBind(_node);
						db.set(_node.get("field"), v);
					}					
				
					text=FormatterHelper.get(_node, db);
					// When both the formatted text and defval are empty, the label text is left
					// unchanged.
					if(text.isEmpty()) {
						text=_node.get("defval");
					}

					if(!text.isEmpty()
					) {
					
						_sval =FormatterHelper.getval(_node, db);
						
						String label="";
						String label_field_prefix= Lang.get(_node, "field_prefix");
						String label_quota= Lang.get(_node, "quota");

						String html=_node.get("html");

						if(html.isEmpty()) {
							label=label_field_prefix+label_quota;							
							label+=text;
							String label_subfix= Lang.get(_node, "field_subfix");
							label+=label_subfix;
							_label.setText(label);

							
							// Same colouring as above, repeated here so it also runs when no
							// stylefield is configured.
							if(_node.get("temp.enable").equals("1")) {
								int temp=db.getInt("lloc.temp");

								if(temp>_node.getInt("temp.gt") ) {
									String gtc=_node.get("temp.gtclr");								
									if(!gtc.isEmpty()) {
										_label.setTextColor(DensityUtil.getRgb(gtc));
									}
									
									String gtf=_node.get("temp.field");
									if(!gtf.isEmpty()) {
										db.set(gtf, _node.get("temp.gtlevel"));
									}
								} else if(temp<_node.getInt("temp.lt") ) {
									String lt=_node.get("temp.ltclr");
									if(!lt.isEmpty()) {
										_label.setTextColor(DensityUtil.getRgb(lt));
									}
									
									String ltf=_node.get("temp.field");
									if(!ltf.isEmpty()) {
										db.set(ltf, _node.get("temp.ltlevel"));
									}
								} else {

									String de=_node.get("temp.defclr");
									if(!de.isEmpty()) {
										_label.setTextColor(DensityUtil.getRgb(de));
									}
									
									String ltf=_node.get("temp.field");
									if(!ltf.isEmpty()) {
										db.set(ltf, _node.get("temp.deflevel"));
									}
								}
					
							} else if(_node.get("volt.enable").equals("1")) {
			
								if(db.getInt("lloc.volt")>_node.getInt("volt.gt") ) {
									String gtc=_node.get("volt.gtclr");								
									if(!gtc.isEmpty()) {
										_label.setTextColor(DensityUtil.getRgb(gtc));
									}
									
									String gtf=_node.get("volt.field");
									if(!gtf.isEmpty()) {
										db.set(gtf, _node.get("volt.gtlevel"));
									}
								} else {
									String voltdc=_node.get("volt.defclr");								
									if(!voltdc.isEmpty()) {
										_label.setTextColor(DensityUtil.getRgb(voltdc));
									}
									
									String voltdf=_node.get("volt.field");
									if(!voltdf.isEmpty()) {
										db.set(voltdf, _node.get("volt.deflevel"));
									}
								}
							}

						} else {		
							label=label_field_prefix+label_quota;							
							label+=text;
							String label_subfix= Lang.get(_node, "field_subfix");
							label+=label_subfix;
							
							// Plain text is set first so the label still reads correctly if the
							// format below throws.
							_label.setText(label);
							try {
								// The html entry is a format string taking prefix, the raw quota,
								// the formatted text and the subfix, in that order.
								label=String.format(html,label_field_prefix,_node.get("quota"),text,label_subfix);
								_label.setText(Html.fromHtml(label));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				
				return true;
	}

	public String getLabel() {
		return null;
	}

}
