package com.vc.interfaces;

/**
 * A part of the program that App configures, starts and stops.
 */
public interface IManager {
	void configureManager();

	void startManager();

	void stopManager();
}
