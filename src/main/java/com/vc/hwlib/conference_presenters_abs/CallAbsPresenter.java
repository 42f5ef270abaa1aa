package com.vc.hwlib.conference_presenters_abs;

/**
 * Base of the call screen presenters.
 */
public abstract class CallAbsPresenter {
}
