package com.vc.model;

/**
 * The state of a login that a link or the host app started.
 */
public class ExternalInitiatedLoginStateHolder {
}
