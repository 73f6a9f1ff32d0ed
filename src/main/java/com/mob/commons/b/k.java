/*
 * Builds an explicit intent naming a package and class to connect to. Given the returned binder,
 * it records whether that binder exposes a named local interface. It then makes up to three calls
 * with codes 1, 2 and 3 to fill a result, and the last two calls pass this app's package name.
 */
package com.mob.commons.b;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

public class k extends f {

	public k(Context context) {
		super(context);
	}

	@Override
	protected Intent a() {
		Intent intent = new Intent();
		intent.setClassName(com.mob.commons.i.a(115),com.mob.commons.i.a(116));
		return intent;
	}

	@Override
	protected f.c a(IBinder binder) {
		boolean supported = false;
		try {
			if (binder != null) {
				// queryLocalInterface returns non-null only when the binder's implementation lives
				// in this process, so supported is false for a remote binder.
				supported = binder.queryLocalInterface(com.mob.commons.i.a(117)) != null;
			} else {
				supported = false;
			}
		} catch (Throwable t) {
			com.mob.commons.b.c.a().a(t);
		}

		f.c result = new f.c();
		result.a = supported;
		// 获取应用包名
		if (TextUtils.isEmpty(b)&&a_3!=null) {
			b = a_3.getPackageName();
		}
		result.b = a(com.mob.commons.i.a(69), binder, com.mob.commons.i.a(117), 1, new String[0]);
		// Without a package name, the calls for codes 2 and 3 are skipped and their result fields
		// stay null.
		result.e= TextUtils.isEmpty(b) ? null : a(com.mob.commons.i.a(70), binder, com.mob.commons.i.a(117), 2, new String[]{b});
		result.c = TextUtils.isEmpty(b) ?null: a(com.mob.commons.i.a(75), binder, com.mob.commons.i.a(117),3 , new String[]{b});
		return result;
	}
}
