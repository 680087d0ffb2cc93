/*
 * Tracks the state of one dispatch call for the iDEN call tracker. update maps a radio state code
 * to a DispatchCall.State, stamps the connection's start time, and starts an in-call ping on the
 * first live state. The public floor and hangup methods record user interaction and delegate to
 * the owning tracker. attach resets the call whenever a new connection binds to it.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.RILConstants;

public class IdenDispatchCall extends DispatchCall {
    DispatchCall.State state = DispatchCall.State.IDLE_OR_DISCONNECTED;
    final IdenCallTracker owner;
    /**
     * Static, so it is shared by every call; this class only ever sets it to true, on the move
     * from CONNECTING to a live state.
     */
    public static boolean mShouldSendMyInfoXmpp = false;
    
    private boolean mUserInteracted = false;

    IdenDispatchCall(IdenCallTracker owner) {
        this.owner = owner;
    }
    
    /**
     * Returns true only when the mapped state differs from the current one; an unknown code makes
     * stateFromRILPrim throw before any field changes.
     */
    boolean update(IdenDispatchConnection connection, int state) {
        DispatchCall.State newState = stateFromRILPrim(state);
        boolean changed = (newState != this.state);

        if (changed) {
            // Runs once per connection attempt, when the call leaves CONNECTING for a live state,
            // e.g. CONNECTING then TALKING.
            if(DispatchCall.State.CONNECTING == this.state && newState.isAlive()){
            	owner.phone.startSandPing(SandPinger.SRC_IN_CALL, "ping-bot-echo", 0);
            	mShouldSendMyInfoXmpp = true;
            }
            
            switch(newState){
            	case FULL_DUPLEX:
            		connection.mStartCallTime = System.currentTimeMillis();
            		break;
            	case LISTENING:
            	case TALKING:
            		// A half-duplex state keeps an earlier start time, so TALKING then LISTENING
            		// stamps only the first; FULL_DUPLEX always restamps, and the inhibit and
            		// ringing states never touch it.
            		if(connection.mStartCallTime <= 0){
            			connection.mStartCallTime = System.currentTimeMillis();
            		}
            		break;
            }

            this.state = newState;
        }

        return changed;
    }

    void attach(IdenDispatchConnection conn, DispatchCall.State state) {
        this.state = state;
        
        mUserInteracted = false;
    }

    static DispatchCall.State stateFromRILPrim(int state) {
        switch (state) {
            case RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_TALKING:
                return DispatchCall.State.TALKING;
            case RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_TALK_OPEN:
                return DispatchCall.State.TALK_INHIBIT;
            case RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_LISTENING:
                return DispatchCall.State.LISTENING;
            case RILConstants.RIL_UNSOL_DISPATCH_CALL_FLOOR_LISTEN_OPEN:
                return DispatchCall.State.LISTEN_INHIBIT;
        }

        // The two switches cover the floor codes and the Omicron codes; any other value reaches
        // the exception.
        switch(state) {
            case RILConstants.RIL_UNSOL_OMICRON_STATE_REMOTE_RINGING:
                return DispatchCall.State.REMOTE_RINGING;
            case RILConstants.RIL_UNSOL_OMICRON_STATE_RINGING:
                return DispatchCall.State.RINGING;
            case RILConstants.RIL_UNSOL_OMICRON_STATE_FULL_DUPLEX:
                return DispatchCall.State.FULL_DUPLEX;      
        }
        
        throw new RuntimeException("illegal call state:" + state);
    }

    void connectionDisconnected(IdenDispatchConnection conn) {
    	state =  DispatchCall.State.IDLE_OR_DISCONNECTED;
    }

    /*  Base class overrides*/

    public DispatchConnection getConnection() {
        return owner.getConnection();
    }

    public DispatchCall.State getState() {
        return state;
    }

    public void hangup() throws DispatchCallStateException {
        // The flag is set before delegating, so it stays true even if the tracker throws;
        // upgradeToFullDuplex does not set it.
        mUserInteracted = true;
        owner.hangup(this);
    }

    public void releaseFloor() throws DispatchCallStateException {
        mUserInteracted = true;
        owner.releaseFloor(this);
    }

    public void requestFloor() throws DispatchCallStateException {
        mUserInteracted = true;
        owner.requestFloor(this);
    }

    public void upgradeToFullDuplex() throws DispatchCallStateException {
        owner.upgradeToFullDuplex(this);
    }

    /**
     * Both ringing states come from the Omicron codes in stateFromRILPrim, as FULL_DUPLEX does, so
     * this returns true for all three.
     */
    public boolean isFullDuplex() {
        return (state == DispatchCall.State.FULL_DUPLEX)||(state == DispatchCall.State.REMOTE_RINGING)||(state == DispatchCall.State.RINGING) ;
    }

    public String toString() {
        return state.toString();
    }

    public boolean hasUserInteracted() {
        return mUserInteracted ;
    }
}
