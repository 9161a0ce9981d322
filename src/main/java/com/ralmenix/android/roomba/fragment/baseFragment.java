/*
 * Base for the app's fragments: onCreateView asks the subclass for its layout, then onViewCreated
 * calls initView before initData, so views are bound before data is loaded into them.
 */
package com.ralmenix.android.roomba.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

@SuppressLint("NewApi")
public abstract class baseFragment extends Fragment {
	
	private final String TAG = "baseFragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 return setContentView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initView runs before initData here; subclasses such as StartFragment create their
		// adapter in initView and use it in initData.
		initView(view, savedInstanceState);
		initData();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	public abstract View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
	
	public abstract void initView(View view, Bundle savedInstanceState);
	
	public abstract void initData();
	
	
}
