package com.vc.interfaces;

/**
 * A user's profile as the engine hands it out.
 */
public interface ProfileHelperInterface {
}
