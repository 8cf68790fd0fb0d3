/*
 * Hosts one of two parameter fragments in R.id.content_frame, chosen by the int extra type.
 * TO_FRAG_PARAM_SET_EDIT shows the edit fragment, and any other value, including a missing extra,
 * shows the selection fragment. Both fragments are created once per activity instance, and each
 * switch reuses them.
 */
package com.gallano.djlm.act;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.gallano.djlm.MainApp;
import com.gallano.djlm.R;
import com.gallano.djlm.fragment.ParamSetEditFragment;
import com.gallano.djlm.fragment.ParamSetSelFragment;

public class FragAct extends FragmentActivity {
	public static final int TO_FRAG_PARAM_SET_SEL=1,TO_FRAG_PARAM_SET_EDIT=2;
	private Context context;
	private MainApp mMainApp;
	ParamSetEditFragment paramSetEditFrag=new ParamSetEditFragment();
	ParamSetSelFragment paramSetSelFrag=new ParamSetSelFragment();
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_frag);	
		context=this;
		mMainApp=(MainApp)getApplication();
		int type=getIntent().getIntExtra("type", FragAct.TO_FRAG_PARAM_SET_SEL);
		if(type==FragAct.TO_FRAG_PARAM_SET_EDIT){
			doToParamSetEdit();
		}else{
			doToParamSet();
		}
	} 
	
	/**
	 * Replaces whatever is in content_frame. If building or committing the transaction throws, for
	 * example after the state has been saved, the exception is printed and the switch does not
	 * happen.
	 */
	public void switchContent(Fragment fragment) {
			try{
	        	 getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();	        	 
			}catch(Exception e){
				e.printStackTrace();
			}    
	 }	
	
	public void toMainAct(){
	}
	
	public void doToParamSet(){
		switchContent(paramSetSelFrag); 
	}
	
	public void doToParamSetEdit(){
		switchContent(paramSetEditFrag); 
	}
}
