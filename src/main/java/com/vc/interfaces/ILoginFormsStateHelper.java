package com.vc.interfaces;

import com.vc.model.LoginFormsStateHelper.LogginFormsStates;

/**
 * Chooses the login screen to show.
 */
public interface ILoginFormsStateHelper extends IManager {

	void setSelectServer(final boolean select);

	void resetFormStates();

	LogginFormsStates getState();
}
