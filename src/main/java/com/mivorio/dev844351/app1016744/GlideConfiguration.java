package com.mivorio.dev844351.app1016744;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
