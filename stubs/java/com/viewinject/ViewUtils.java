/*
 * Stand-in for the runtime view injector the app was written against (no registry serves it);
 * written for this build. It reads the annotations of com.viewinject.annotation(.event) by
 * reflection: @ContentView sets the layout, @ViewInject fills fields, the event annotations bind
 * listeners to methods.
 */
package com.viewinject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.viewinject.annotation.ContentView;
import com.viewinject.annotation.ViewInject;
import com.viewinject.annotation.event.OnClick;
import com.viewinject.annotation.event.OnItemClick;
import com.viewinject.annotation.event.OnScroll;
import com.viewinject.annotation.event.OnScrollStateChanged;

public class ViewUtils {

	private ViewUtils() {
	}

	/**
	 * 有 @ContentView 时先 setContentView，再从 Activity 中查找控件注入。
	 */
	public static void inject(Activity activity) {
		for (Class<?> c : hierarchy(activity.getClass())) {
			ContentView contentView = c.getAnnotation(ContentView.class);
			if (contentView != null) {
				activity.setContentView(contentView.value());
				break;
			}
		}
		injectObject(activity, activity, null);
	}

	/**
	 * 从 root 中查找控件，注入到 target（Fragment、View、ViewHolder 等）。
	 */
	public static void inject(Object target, View root) {
		injectObject(target, null, root);
	}

	private static View find(Activity activity, View root, int id) {
		return activity != null ? activity.findViewById(id) : root.findViewById(id);
	}

	/** target 的类及其父类，子类在前，到 Android / Java 自身的类为止。 */
	private static List<Class<?>> hierarchy(Class<?> cls) {
		List<Class<?>> list = new ArrayList<Class<?>>();
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			String name = c.getName();
			if (name.startsWith("android.") || name.startsWith("java.")
					|| name.startsWith("javax.") || name.startsWith("dalvik.")) {
				break;
			}
			list.add(c);
		}
		return list;
	}

	private static void injectObject(final Object target, Activity activity, View root) {
		List<Class<?>> classes = hierarchy(target.getClass());
		// 父类先绑定，子类后绑定，同一个 id 以子类为准
		Map<Integer, Method> scrolls = new LinkedHashMap<Integer, Method>();
		Map<Integer, Method> scrollStates = new LinkedHashMap<Integer, Method>();
		for (int i = classes.size() - 1; i >= 0; i--) {
			Class<?> c = classes.get(i);
			for (Field field : c.getDeclaredFields()) {
				ViewInject viewInject = field.getAnnotation(ViewInject.class);
				if (viewInject == null) {
					continue;
				}
				View view = find(activity, root, viewInject.value());
				if (view == null) {
					continue;
				}
				try {
					field.setAccessible(true);
					field.set(target, view);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (IllegalArgumentException e) {
					throw new RuntimeException("@ViewInject " + c.getName() + "." + field.getName()
							+ ": " + view.getClass().getName(), e);
				}
			}
			for (final Method method : c.getDeclaredMethods()) {
				OnClick onClick = method.getAnnotation(OnClick.class);
				if (onClick != null) {
					View view = find(activity, root, onClick.value());
					if (view != null) {
						method.setAccessible(true);
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								invoke(target, method, v);
							}
						});
					}
				}
				OnItemClick onItemClick = method.getAnnotation(OnItemClick.class);
				if (onItemClick != null) {
					View view = find(activity, root, onItemClick.value());
					if (view != null) {
						method.setAccessible(true);
						((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
								invoke(target, method, parent, v, position, id);
							}
						});
					}
				}
				OnScroll onScroll = method.getAnnotation(OnScroll.class);
				if (onScroll != null) {
					method.setAccessible(true);
					scrolls.put(onScroll.value(), method);
				}
				OnScrollStateChanged onScrollStateChanged = method.getAnnotation(OnScrollStateChanged.class);
				if (onScrollStateChanged != null) {
					method.setAccessible(true);
					scrollStates.put(onScrollStateChanged.value(), method);
				}
			}
		}
		// 同一个列表的 @OnScroll 与 @OnScrollStateChanged 合成一个 OnScrollListener
		Map<Integer, Method> ids = new LinkedHashMap<Integer, Method>(scrolls);
		for (Integer id : scrollStates.keySet()) {
			ids.put(id, null);
		}
		for (Integer id : ids.keySet()) {
			View view = find(activity, root, id);
			if (view == null) {
				continue;
			}
			final Method scroll = scrolls.get(id);
			final Method scrollState = scrollStates.get(id);
			((AbsListView) view).setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView v, int scrollStateValue) {
					if (scrollState != null) {
						invoke(target, scrollState, v, scrollStateValue);
					}
				}

				@Override
				public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount,
						int totalItemCount) {
					if (scroll != null) {
						invoke(target, scroll, v, firstVisibleItem, visibleItemCount, totalItemCount);
					}
				}
			});
		}
	}

	private static void invoke(Object target, Method method, Object... args) {
		try {
			method.invoke(target, args);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		}
	}
}
