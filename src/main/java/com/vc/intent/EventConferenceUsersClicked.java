package com.vc.intent;

/**
 * The engine's participants button was pressed: the grid is shown or hidden.
 */
public class EventConferenceUsersClicked {
}
