/*
 * Reads identifier values from three content provider addresses and watches them for changes. c()
 * fills a result with the values for types 0, 1 and 2, falling back to i() when the third is
 * empty. a(int) maps a type to its address, reads the value column of the first row, and then
 * registers one observer for that type. When an observer fires, that type is read again and handed
 * to a(String), b(String) or c(String). h() reports support when a system property equals "1".
 */
package com.mob.commons.b;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class l extends f {

	/**
	 * This suffix is appended to the addresses for types 1 and 2 only.
	 */
	private String f = "11154";

	private l.a c_4 = null;

	private l.a d = null;

	private l.a e = null;

	public l(Context context) {
		super(context);
	}

	@Override
	public synchronized boolean h(){
		return "1".equals(a(com.mob.commons.i.a(94), "0"));
	}

	private String a(String key, String defaultValue) {
		try {
			Class<?> clz = Class.forName("android.os.SystemProperties"); //$NON-NLS-1$
			// The lookup passes "unknown" as its own default, so a missing property returns
			// "unknown" and h() reports false. defaultValue is only returned when reflection
			// throws.
			String ret = (String) clz.getMethod("get", String.class, String.class).invoke(clz, key, "unknown"); //$NON-NLS-1$ //$NON-NLS-2$
			return ret;
		} catch (Throwable e) {
			com.mob.commons.b.c.a().a(e);
		}
		return defaultValue;
	}

	@Override
	protected f.c c(){
		f.c res=new f.c();
		res.b =a(0);
		res.e= a(1);
		res.c = a(2);
		// TextUtils.isEmpty treats both null and "" as empty, so either one triggers the fallback.
		if (TextUtils.isEmpty(res.c)) {
			res.c = i();
		}
		return res;

	}

	// 读取对应URI的value列，之后注册变化监听
	public String a(int type) {
			String uri = b(type);
			if (uri == null) {
				return null;
			}
			Cursor c = null;
			try {
				Uri u = Uri.parse(uri);
				c =  a_3.getContentResolver().query(u, null, null, null, null);
				// Only the first row is read. A missing value column gives index -1, the read
				// throws, the failure is logged and null is returned.
				if (c != null && c.moveToNext()) {
					String id = c.getString(c.getColumnIndex("value")); //$NON-NLS-1$
					return id;
				}
			} catch (Throwable t) {
				com.mob.commons.b.c.a().a(t);
			} finally {
				if (c != null)
					try {
						c.close();
					} catch (Throwable e) {
					}
				// Registration runs in finally, so a failed or empty read still sets up change
				// watching for that type.
				try {
					c(type);
				} catch (final Throwable e) {
				}
			}
			return null;
	}

	private String b(int type) {
		String uri = null;
		// Types other than 0, 1 and 2 give null, so a(int) returns before querying or registering
		// anything.
		switch (type) {
		case 0:
			uri = com.mob.commons.i.a(95);
			break;
		case 1:
			uri = com.mob.commons.i.a(96) + f;
			break;
		case 2:
			uri = com.mob.commons.i.a(97) + f;
			break;
		}
		return uri;
	}

	private void a(boolean selfChange, int type) {
		try {
			// Re-reading here does not register again, because c(int) adds at most one observer
			// per type.
			String id = a(type);
			if (type == 0) {
				a(id);
			} else if (type == 2) {
				b(id);
			} else if (type == 1) {
				c(id);
			}
		} catch (Throwable t) {
		}
	}

	private void c(int type) {
		switch (type) {
		case 0: {
			if (c_4 == null) {
				c_4 = new l.a(this, 0);
				// Type 0 also watches descendant addresses, while types 1 and 2 watch only their
				// exact address.
				a_3.getContentResolver().registerContentObserver(Uri.parse(b(0)), true, c_4);
			}
		}
		break;
		case 1: {
			if (d == null) {
				d = new l.a(this, 1);
				a_3.getContentResolver().registerContentObserver(Uri.parse(b(1)), false, d);
			}
		}
		break;
		case 2: {
			if (e == null) {
				e = new l.a(this, 2);
				a_3.getContentResolver().registerContentObserver(Uri.parse(b(2)), false, e);
			}
		}
		break;
		}
	}

	/**
	 * It is built with a null Handler, so onChange runs on whichever thread delivers the
	 * notification. It forwards its stored type to the owner.
	 */
	private static class a extends ContentObserver {

		private int a;
		private l b;

		public a(l owner, int type) {
			super(null);
			this.a = type;
			this.b = owner;
		}

		@Override
		public void onChange(boolean selfChange) {
			if(b!=null) {
				b.a(selfChange, a);
			}
		}
	}

}
