package fi.jalriria.localdating;

import android.graphics.Bitmap;

/**
 * Overrides each option method only to narrow the return type, so chained calls stay
 * AppRequestOptions and keep this type's methods. Each override just casts super's result, so any
 * new parent method that returns the parent type needs a matching override here.
 */
public final class AppRequestOptions extends t2.h_2 {

	@Override
	public AppRequestOptions g(d2.a_2 strategy) {
		return (AppRequestOptions) super.g(strategy);
	}

	@Override
	public AppRequestOptions h(k2.m_2 strategy) {
		return (AppRequestOptions) super.h(strategy);
	}

	@Override
	public AppRequestOptions i(com.bumptech.glide.load.b_2 format) {
		return (AppRequestOptions) super.i(format);
	}

	@Override
	public AppRequestOptions N() {
		return (AppRequestOptions) super.N();
	}

	@Override
	public AppRequestOptions O() {
		return (AppRequestOptions) super.O();
	}

	@Override
	public AppRequestOptions P() {
		return (AppRequestOptions) super.P();
	}

	@Override
	public AppRequestOptions Q() {
		return (AppRequestOptions) super.Q();
	}

	@Override
	public AppRequestOptions T(int width, int height) {
		return (AppRequestOptions) super.T(width, height);
	}

	@Override
	public AppRequestOptions U(int resourceId) {
		return (AppRequestOptions) super.U(resourceId);
	}

	@Override
	public AppRequestOptions V(com.bumptech.glide.g_2 priority) {
		return (AppRequestOptions) super.V(priority);
	}

	@Override
	public <Y> AppRequestOptions a0(a2.c_2<Y> option, Y value) {
		return (AppRequestOptions) super.a0(option, value);
	}

	@Override
	public AppRequestOptions b0(a2.b_2 key) {
		return (AppRequestOptions) super.b0(key);
	}

	@Override
	public AppRequestOptions c0(float multiplier) {
		return (AppRequestOptions) super.c0(multiplier);
	}

	@Override
	public AppRequestOptions d0(boolean enabled) {
		return (AppRequestOptions) super.d0(enabled);
	}

	@Override
	public AppRequestOptions f0(a2.f_2<Bitmap> transformation) {
		return (AppRequestOptions) super.f0(transformation);
	}

	@Override
	public AppRequestOptions n0(boolean skipMemoryCache) {
		return (AppRequestOptions) super.n0(skipMemoryCache);
	}

	@Override
	public AppRequestOptions a(t2.a_2<?> options) {
		return (AppRequestOptions) super.a(options);
	}

	@Override
	public AppRequestOptions b() {
		return (AppRequestOptions) super.b();
	}

	/**
	 * The cast holds because the inherited clone keeps the runtime class.
	 */
	@Override
	public AppRequestOptions clone() {
		return (AppRequestOptions) super.clone();
	}

	@Override
	public AppRequestOptions f(Class<?> decodeClass) {
		return (AppRequestOptions) super.f(decodeClass);
	}
}
