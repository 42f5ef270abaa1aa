package com.vc.model;

/**
 * A conference participant's role, filled in by the engine.
 */
public class Participant {
}
