/*
 * Decides which login-related screen state applies from three inputs: profile authorization,
 * network reachability and the server connection state. getState gathers these inputs and
 * downgrades a reported CONNECTED to CONNECTING while the JNI state machine is below
 * FSM_CONNECTED. It then passes them, with the select-server flag, to getNewState. getNewState
 * advances one process-wide state held in a static AtomicReference, starting from its current
 * value, so each result depends on earlier calls. resetFormStates returns the state to IDLE.
 */
package com.vc.model;

import android.util.Log;

import com.vc.app.App;
import com.vc.data.contacts.MyProfile;
import com.vc.data.enums.ServerState;
import com.vc.interfaces.ILoginFormsStateHelper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class LoginFormsStateHelper implements ILoginFormsStateHelper {
  private static final String TAG = LoginFormsStateHelper.class.getSimpleName();
  /**
   * Set by setSelectServer and read on each getState. While it is true, any call that is online
   * but not both logged in and connected leads to NOT_LOGGED_IN_SELECT_SERVER.
   */
  private final AtomicBoolean mSelectServer = new AtomicBoolean(false);


  /**
   * Holder idiom: the instance is created when getInstance first loads this class, and class
   * initialisation runs once.
   */
  private static class SingletonHolder {
    public static final LoginFormsStateHelper HOLDER_INSTANCE = new LoginFormsStateHelper();
  }
  public static LoginFormsStateHelper getInstance() {
    return SingletonHolder.HOLDER_INSTANCE;
  }
  @Override
  public void configureManager() {
    
  }

  @Override
  public void startManager() {
    
  }

  @Override
  public void stopManager() {
    
  }
  @Override
  public void setSelectServer(final boolean select) {
    mSelectServer.set(select);
  }
  @Override
  public void resetFormStates() {
    // Only the stored state changes; the select-server flag keeps its value.
    LogginFormsStates.state.set(LogginFormsStates.IDLE);
  }

  @Override
  public LogginFormsStates getState() {
    final boolean loggedIn = MyProfile.isAuthorized();
    final boolean online = App.getManagers().getAppLogic().getCheckNetworkHelper().isInInet();
    ServerState serverState =
        App.getManagers().getAppLogic().getConnectionChangesHandler().getServerState();
    // Logs at error level only when this config flag is on.
    if (App.getConfig().isShowLoginFormsSwitchState)
      Log.e(TAG, "getState loggedIn=" + loggedIn + " online = " + online + " serverState = " +
          serverState+ (" selectServer = " + mSelectServer.get()));
    // Until the JNI state machine reaches FSM_CONNECTED, a CONNECTED server is treated as
    // CONNECTING. For example, a connected login form then moves to its not-connected form.
    if (serverState==ServerState.CONNECTED){
      if (App.getManagers().getAppLogic().getJniManager().GetFSMState() < ServerConnectionStateHandler.FSM_CONNECTED){
        serverState = ServerState.CONNECTING;
      }
    }
    return LogginFormsStates.getNewState(loggedIn, online, serverState, mSelectServer.get());
  }

 
  @Override
  protected void finalize() throws Throwable {
    super.finalize();
  }

  public static enum LogginFormsStates {
    IDLE,
    NOT_LOGGED_IN_FAKE_SPLASH_OFFLINE,
    NOT_LOGGED_IN_FAKE_SPLASH_ONLINE_NOT_CONNECTED,
    NOT_LOGGED_IN_LOGIN_FORM_ONLINE_NOT_CONNECTED,
    NOT_LOGGED_IN_LOGIN_FORM_ONLINE_CONNECTED,
    NOT_LOGGED_IN_SELECT_SERVER,
    NOT_LOGGED_IN_LOGIN_FORM_ONLINE_DISCONNECTED,
         LOGGED_IN;
    /**
     * Shared by every caller: getNewState reads it and writes the next value, and resetFormStates
     * sets it to IDLE.
     */
    private static final AtomicReference<LogginFormsStates> state =
        new AtomicReference<>(IDLE);

    /**
     * Each branch checks in the same order. Logged in with CONNECTED gives LOGGED_IN, offline
     * gives the offline splash, and the select-server flag gives NOT_LOGGED_IN_SELECT_SERVER; only
     * then does the server state pick a login form. Server states a branch does not list leave the
     * state as it is. Trace: IDLE, online and CONNECTING stays IDLE. Then CONNECTED gives
     * NOT_LOGGED_IN_LOGIN_FORM_ONLINE_CONNECTED, and after login the state becomes LOGGED_IN.
     */
    private static LogginFormsStates getNewState(final boolean loggedIn, final boolean online,
        final ServerState serverState, final boolean selectServer) {
      switch (state.get()) {
        case IDLE:
          if (loggedIn && serverState==ServerState.CONNECTED) { // авторизован точно
            state.set(LOGGED_IN);
            break;
          }
          if (!online) {
            state.set(NOT_LOGGED_IN_FAKE_SPLASH_OFFLINE);
            break;
          }
          if (selectServer) {
            state.set(NOT_LOGGED_IN_SELECT_SERVER);
            break;
          }
          switch (serverState) {
            case CONNECTED:
              state.set(NOT_LOGGED_IN_LOGIN_FORM_ONLINE_CONNECTED);
              break;

            case DISCONNECTED:
              state.set(NOT_LOGGED_IN_LOGIN_FORM_ONLINE_DISCONNECTED);
              break;
              
            default:

              break;
          }
          
          break;

        case NOT_LOGGED_IN_FAKE_SPLASH_OFFLINE:

          if (loggedIn && serverState==ServerState.CONNECTED) {
            state.set(LOGGED_IN);
            break;
          }
          if (!online) {
            break;
          }
          if (selectServer) {
            state.set(NOT_LOGGED_IN_SELECT_SERVER);
            break;
          }
          switch (serverState) {
            case CONNECTED:
              state.set(NOT_LOGGED_IN_LOGIN_FORM_ONLINE_CONNECTED);
              break;

            case DISCONNECTED:
              state.set(NOT_LOGGED_IN_LOGIN_FORM_ONLINE_DISCONNECTED);
              break;
            // NOT_LOGGED_IN_FAKE_SPLASH_ONLINE_NOT_CONNECTED is entered only here, when the
            // network is back while the server is still connecting.
            case CONNECTING:
              state.set(NOT_LOGGED_IN_FAKE_SPLASH_ONLINE_NOT_CONNECTED);
              break;

          }
          break;

        case NOT_LOGGED_IN_FAKE_SPLASH_ONLINE_NOT_CONNECTED:
          if (loggedIn && serverState==ServerState.CONNECTED) {
            state.set(LOGGED_IN);
            break;
          }
          if (!online) {
            state.set(NOT_LOGGED_IN_FAKE_SPLASH_OFFLINE);
            break;
          }
          if (selectServer) {
            state.set(NOT_LOGGED_IN_SELECT_SERVER);
            break;
          }
          switch (serverState) {
            case CONNECTED:
              state.set(NOT_LOGGED_IN_LOGIN_FORM_ONLINE_CONNECTED);
              break;
            case DISCONNECTED:
              state.set(NOT_LOGGED_IN_LOGIN_FORM_ONLINE_DISCONNECTED);
              break;
            // Stays on the online splash while connecting.
            case CONNECTING:
              break;
          }
          break;

        case NOT_LOGGED_IN_LOGIN_FORM_ONLINE_CONNECTED:
          if (loggedIn && serverState==ServerState.CONNECTED) {
            state.set(LOGGED_IN);
            break;
          }
          if (!online) {
            state.set(NOT_LOGGED_IN_FAKE_SPLASH_OFFLINE);
            break;
          }
          
          if (selectServer) {
            state.set(NOT_LOGGED_IN_SELECT_SERVER);
            break;
          }
          // CONNECTED is not listed, so the connected login form stays.
          switch (serverState) {
              case DISCONNECTED:
                state.set(NOT_LOGGED_IN_LOGIN_FORM_ONLINE_DISCONNECTED);
                break;
              case CONNECTING:
                state.set(NOT_LOGGED_IN_LOGIN_FORM_ONLINE_NOT_CONNECTED);
                break;
          }
          break;
        case NOT_LOGGED_IN_LOGIN_FORM_ONLINE_DISCONNECTED:
          if (loggedIn && serverState==ServerState.CONNECTED) {
            state.set(LOGGED_IN);
            break;
          }
          if (!online) {
            state.set(NOT_LOGGED_IN_FAKE_SPLASH_OFFLINE);
            break;
          }

          if (!online) {
            state.set(NOT_LOGGED_IN_FAKE_SPLASH_OFFLINE);
            break;
          }

          if (selectServer) {
            state.set(NOT_LOGGED_IN_SELECT_SERVER);
            break;
          }
          switch (serverState) {
            case CONNECTED:
              state.set(NOT_LOGGED_IN_LOGIN_FORM_ONLINE_CONNECTED);
              break;
            case CONNECTING:
              state.set(NOT_LOGGED_IN_LOGIN_FORM_ONLINE_NOT_CONNECTED);
              break;

          }
          break;
        case NOT_LOGGED_IN_LOGIN_FORM_ONLINE_NOT_CONNECTED:
          if (loggedIn && serverState==ServerState.CONNECTED) {
            state.set(LOGGED_IN);
            break;
          }
          if (!online) {
            state.set(NOT_LOGGED_IN_FAKE_SPLASH_OFFLINE);
            break;
          }
         
          if (selectServer) {
              state.set(NOT_LOGGED_IN_SELECT_SERVER);
              break;
            }
          switch (serverState) {
            case DISCONNECTED:
              state.set(NOT_LOGGED_IN_LOGIN_FORM_ONLINE_DISCONNECTED);
              break;
            case CONNECTED:
              state.set(NOT_LOGGED_IN_LOGIN_FORM_ONLINE_CONNECTED);
              break;

          }
          break;
        case LOGGED_IN:

          
          // Still authorized and connected: LOGGED_IN is kept.
          if (loggedIn && serverState==ServerState.CONNECTED) {
            break;
          }
          if (!online) {
            state.set(NOT_LOGGED_IN_FAKE_SPLASH_OFFLINE);
            break;
          }
          
          if (selectServer) {
            state.set(NOT_LOGGED_IN_SELECT_SERVER);
            break;
          }
          // Losing authorization while the server stays connected lands on the connected login
          // form.
          switch (serverState) {
            case DISCONNECTED:
              state.set(NOT_LOGGED_IN_LOGIN_FORM_ONLINE_DISCONNECTED);
              break;
            case CONNECTED:
              state.set(NOT_LOGGED_IN_LOGIN_FORM_ONLINE_CONNECTED);
              break;
            case CONNECTING:
              state.set(NOT_LOGGED_IN_LOGIN_FORM_ONLINE_NOT_CONNECTED);
              break;
          }
          
          break;
          case NOT_LOGGED_IN_SELECT_SERVER:
            
            if (loggedIn && serverState==ServerState.CONNECTED) {
              state.set(LOGGED_IN);
              break;
            }
            if (!online) {
              state.set(NOT_LOGGED_IN_FAKE_SPLASH_OFFLINE);
              break;
            }
            
            
              // While the flag stays set, the state stays; clearing it lets the server state
              // choose a login form.
              if (selectServer) {
                break;
              } 
              
            switch (serverState) {
              case DISCONNECTED:
                state.set(NOT_LOGGED_IN_LOGIN_FORM_ONLINE_DISCONNECTED);
                break;
              case CONNECTED:
                state.set(NOT_LOGGED_IN_LOGIN_FORM_ONLINE_CONNECTED);
                break;
              case CONNECTING:
                state.set(NOT_LOGGED_IN_LOGIN_FORM_ONLINE_NOT_CONNECTED);
                break;
            }
            
            break;
      }




      return state.get();
    }
  }
}
