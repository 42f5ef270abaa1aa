package com.vc.intent;

/**
 * The camera finished a task the call screen waits for.
 */
public class EventCameraTaskFinished {
}
