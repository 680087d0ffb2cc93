/*
 * Represents one dispatch call leg tied to the iDEN call tracker and, through it, to the tracker's
 * foreground call, which it moves to CONNECTING on creation. The constructor creates and acquires
 * a partial wake lock that onDisconnect releases, keeping the device awake for the life of the
 * connection. When the network ends a call, onRemoteDisconnect decodes the packed cause code into
 * a DisconnectCause and a detailed cause, updates per-target Omicron capability and failure
 * counts, then runs the disconnect path. onDisconnect does its teardown and phone notifications
 * only on the first run; later runs just overwrite the cause and release the lock if held.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.capabilities.CapabilityManager;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * {@hide}
 *
 */
public abstract class IdenDispatchConnection extends DispatchConnection {
    final IdenCallTracker owner;
    final IdenDispatchCall parent;
	final Dispatch.Technology technology;
    /**
     * Stays UNKNOWN unless a system-source code is decoded; a local hangup or a LOCAL disconnect
     * sets NORMAL_END_OF_CALL.
     */
    private int mRemoteDisconnectCause = DispatchCallFailCauseNetworkTerm.UNKNOWN;
    private PowerManager.WakeLock mPartialWakeLock;
    /**
     * Set once by onDisconnect and never cleared here; while true, getState reports
     * IDLE_OR_DISCONNECTED whatever the base class holds.
     */
    boolean disconnected;

    int index;                  // index in IdenCallTracker.connections list
    boolean isIncoming;
    /**
     * Set by IdenDispatchCall.update when the call reaches FULL_DUPLEX, LISTENING or TALKING, and
     * stays 0 otherwise; mCdrStartCallTime is instead stamped at construction.
     */
    long mStartCallTime;
    long mCdrStartCallTime;
    DisconnectCause cause = DisconnectCause.NOT_DISCONNECTED;
    int detailedCause = IdenCallFailCause.INVALID_DETAILED_DISCONNECT_CAUSE;
    /**
     * True only for incoming connections, until setIsNewIncomingConnection clears it.
     */
    private boolean isNewIncomingConnection = false;
    
    final static String LOG_TAG = "Omega" ;
    
    IdenDispatchConnection(Context context, IdenCallTracker owner, int index, boolean isIncoming, Dispatch.Technology technology) {
    	// The lock is created first because acquireWakeLock uses it; it is held until onDisconnect
    	// releases it.
    	createWakeLock(context);
    	acquireWakeLock();
        this.owner = owner;
        this.index = index;
        this.isIncoming = isIncoming;
        this.technology = technology;
        mCdrStartCallTime = System.currentTimeMillis();
        if(isIncoming){
        	isNewIncomingConnection  = true;
        }
        
        // Binds to whichever call is in the tracker's foreground at construction time; attach
        // moves that call to CONNECTING and clears its user-interaction flag.
        parent = owner.foregroundDispatchCall;

        parent.attach(this, DispatchCall.State.CONNECTING);
    }
    
    @Override
    public int getRemoteDisconnectCause() {
    	return mRemoteDisconnectCause ;
    }

    @Override
    public DisconnectCause getDisconnectCause() {
        return cause;
    }
    
    @Override
    public int getDetailedDisconnectCause() {
        return detailedCause;
    }
    
    @Override
    public boolean isIncoming() {
    	return isIncoming ;
    }

    @Override
    public long getStartCallTime(){
    	return mStartCallTime ;
    }

    @Override
    public long getCdrStartCallTime() {
    	return mCdrStartCallTime ;
    }
    
    @Override
    public DispatchCall getDispatchCall() {
        return parent;
    }
    
    public Dispatch.Technology getTechnology() {
    	return technology ;
    }

    @Override
    public DispatchCall.State getState() {
        if (disconnected) {
            return DispatchCall.State.IDLE_OR_DISCONNECTED;
        } else {
            return super.getState();
        }    
    }

    /*  Change notifications */

    void onHangupLocal() {
    	// Only records the cause; disconnected, the index and the wake lock are left for
    	// onDisconnect.
    	cause = DisconnectCause.LOCAL ;
    	mRemoteDisconnectCause = DispatchCallFailCauseNetworkTerm.NORMAL_END_OF_CALL ;
    }

    /**
     * Decodes causeCode in three steps: pick the source, map class and group to a DisconnectCause
     * and a detailed class, then apply capability side effects for Omicron targets.
     */
    void setRemoteDisconnectCause(int causeCode) {
    	// Fetched up front because the resources-unavailable case and the final capability checks
    	// both use it.
    	CapabilityManager capabilityManager = CapabilityManager.getInstance(MainApp.getInstance());
    	
    	// The top four bits of the low word select the source; only the system source is decoded
    	// further, and any other source becomes GENERAL_ERROR.
    	int mainCause = causeCode & 0xF000;
        // high byte of the detailed cause; 0xFF marks an undefined cause
        int detailedClass = IdenCallFailCause.CAT_RESOURCE_MAN;
        // errorGroup keeps 1 only outside the system branch; detailedClass, set just above, stays
        // the resource class for aborted, cancelled and network-terminated causes.
        int errorGroup = 1;
        boolean tryNonOmicron = false;
        boolean tryFailOmicron = false;


        if (mainCause == IdenCallFailCause.EERC_SRC_SYS) {
            // Bits 8 to 11 give the error class and the low byte the group, e.g. low bits 0x52B
            // yield class 5 and group 0x2B; the group also becomes mRemoteDisconnectCause.
            int errorClass = (causeCode >> 8) & 0xF;
            errorGroup = causeCode & 0xFF;
            mRemoteDisconnectCause = errorGroup ;

            switch (errorClass) {
                case IdenCallFailCause.EIT_ABORTED:
                case IdenCallFailCause.EIT_USER_CANCELLED:
                	cause = DisconnectCause.NORMAL_COMPLETE;
                	break;
                case IdenCallFailCause.EIT_TIMEOUT:
                	// Only NDM and OMICRON set a cause here; for any other technology, cause keeps
                	// its prior value while the class still becomes the service-timeout category.
                	if (technology == Dispatch.Technology.NDM) {
                		cause = DisconnectCause.OMEGA_NATIVE_TIMEOUT;
                	} else if (technology == Dispatch.Technology.OMICRON) {
                		cause = DisconnectCause.OMICRON_CALL_TIMEOUT;
                	}
                	detailedClass = IdenCallFailCause.CAT_RCS_SVC_TIMEOUT;
                	break;
                case IdenCallFailCause.EIT_NETWORK_TERM:
                	// Each network-termination group maps to one DisconnectCause; an unlisted
                	// group gives GENERAL_ERROR.
                	switch(errorGroup) {
                        case DispatchCallFailCauseNetworkTerm.NORMAL_RELEASE:
                        case DispatchCallFailCauseNetworkTerm.NORMAL_END_OF_CALL:
                        	cause = DisconnectCause.NORMAL_COMPLETE;
                            break;

                        case DispatchCallFailCauseNetworkTerm.ABNORMAL_RELEASE_UNSPECIFIED:
                        case DispatchCallFailCauseNetworkTerm.ABNORMAL_RELEASE_CHANNEL_UNACCEPTABLE:
                        case DispatchCallFailCauseNetworkTerm.ABNORMAL_RELEASE_TIMER_EXPIRY:
                        case DispatchCallFailCauseNetworkTerm.CALL_ALREADY_CLEARED:
                        case DispatchCallFailCauseNetworkTerm.REGISTRATION_REQUIRED:
                        case DispatchCallFailCauseNetworkTerm.TEMPORARY_CALL_FAILURE:
                        case DispatchCallFailCauseNetworkTerm.NETWORK_OUT_OF_ORDER:
                        	cause = DisconnectCause.INTERNET_TROUBLE;
                            break;

                        case DispatchCallFailCauseNetworkTerm.REQUIRED_RESOURCES_NOT_AVAILABLE:
                        	cause = DisconnectCause.INTERNET_TROUBLE;
                        	// Sets the target's Omicron failure count straight to the configured
                        	// maximum (the preference, else the CapabilityManager default) rather
                        	// than adding one, and does so for any technology.
                        	int maxFailures = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance())
                        			.getInt("max_number_omicron_call_failures", CapabilityManager.DEFAULT_MAX_NUMBER_OMICRON_CALL_FAILURES);
                        	capabilityManager.setTargetOmicronFailCount(getAddress(), maxFailures);
                        	break;

                        case DispatchCallFailCauseNetworkTerm.PROTOCOL_ERROR_UNSPECIFIED:
                        case DispatchCallFailCauseNetworkTerm.REQUESTED_SERVICE_NOT_AVAILABLE_2:
                        	cause = DisconnectCause.OUT_OF_ORDER;
                        	break;
                        case DispatchCallFailCauseNetworkTerm.REQUESTED_SERVICE_NOT_AVAILABLE:
                        	cause = DisconnectCause.OUT_OF_ORDER;
                        	// This flag only takes effect at the end for OMICRON calls, where it
                        	// raises the target's failure count.
                        	tryFailOmicron = true;
                        	break;
                        case DispatchCallFailCauseNetworkTerm.NOT_AUTHORIZED_TO_INITIATE_CALL:
                        	cause = DisconnectCause.SERVICE_RESTRICTED;
                        	break;
                        case DispatchCallFailCauseNetworkTerm.INCORRECT_GROUP_ID:
                        case DispatchCallFailCauseNetworkTerm.GROUP_NON_EXISTENT:
                        case DispatchCallFailCauseNetworkTerm.TOO_MANY_CALL_TARGETS:
                            cause = DisconnectCause.NUMBER_NOT_IN_SERVICE;
                            break;
                        case DispatchCallFailCauseNetworkTerm.OMG_CALL_NOT_ALLOWED:
                            cause = DisconnectCause.CALL_NOT_ALLOWED;
                            break;
                        case DispatchCallFailCauseNetworkTerm.CALL_HAS_FLEET_RESTRICTION:
                        	cause = DisconnectCause.CALL_HAS_FLEET_RESTRICTION;
                        	break;
                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_NON_EXISTENT:
                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_NOT_REACHABLE:
                        	cause = DisconnectCause.TARGET_NOT_REACHABLE;
                        	tryFailOmicron = true;
                        	break;
                        case DispatchCallFailCauseNetworkTerm.INSUFFICIENT_NUMBER_OF_CALL_TARGETS:
                        	cause = DisconnectCause.TARGET_UNAVAILABLE;
                        	break;
                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_BUSY_IN_DISPATCH_CALL:
                        	cause = DisconnectCause.BUSY_IN_DISPATCH;
                        	break;
                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_BUSY_IN_PACKET_DATA:
                        	cause = DisconnectCause.BUSY_IN_DATA;
                        	break;
                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_NOT_AUTHORIZED_TO_RECEIVE_CALL:
                        	cause = DisconnectCause.TARGET_UNAUTHORIZED;
                        	// Makes the check at the end mark the target as not Omicron capable,
                        	// again only for OMICRON private calls and call alerts.
                        	tryNonOmicron = true;
                        	break;
                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_BUSY_IN_SELECTIVE_DYNAMIC_GROUP_CALL:
                        	cause = DisconnectCause.BUSY_IN_SDGC;
                        	break;
                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_NOT_RESPONDING:
                        case DispatchCallFailCauseNetworkTerm.CALL_MODIFY_PAGE_TIMER_EXPIRED:
                        	cause = DisconnectCause.TARGET_UNAVAILABLE;
                        	tryFailOmicron = true;
                        	break;
                        case DispatchCallFailCauseNetworkTerm.CALL_CONFLICT:
                        	cause = DisconnectCause.SERVICE_CONFLICT;
                        	break;
                        case DispatchCallFailCauseNetworkTerm.TARGET_BUSY_IN_ANOTHER_CALL:
                        	cause = DisconnectCause.BUSY_IN_ANOTHER_CALL;
                        	break;
                        case DispatchCallFailCauseNetworkTerm.CALL_TARGETS_NOT_RESPONDING:
                        	cause = DisconnectCause.CALL_TARGETS_NOT_RESPONDING;
                        	break;
                        case DispatchCallFailCauseNetworkTerm.EMERGENCY_KILL_SWITCH_ORIGINATOR_NOT_OMICRON_ALLOWED:
                        	cause = DisconnectCause.EMERGENCY_KILL_SWITCH_ORIGINATOR_NOT_OMICRON_ALLOWED;
                        	break;
                        case DispatchCallFailCauseNetworkTerm.TARGET_NOT_OMICRON_ALLOWED:
                        	cause = DisconnectCause.TARGET_NOT_OMICRON_ALLOWED;
                        	tryNonOmicron = true;
                        	break;
                        case DispatchCallFailCauseNetworkTerm.GUARD_TIMER_EXPIRED:
                        	cause = DisconnectCause.GUARD_TIMER_EXPIRED;
                        	break;
                        case DispatchCallFailCauseNetworkTerm.PING_TIMER_EXPIRED:
                        	cause = DisconnectCause.TARGET_NOT_REACHABLE;
                        	break;
                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_REJECTED:
                        	cause = DisconnectCause.CALL_TARGET_REJECTED;
                        	break;
                        case DispatchCallFailCauseNetworkTerm.CALL_TARGET_REJECTED_LOCAL:
                        	cause = DisconnectCause.CALL_TARGET_REJECTED_LOCAL;
                        	break;
                        case DispatchCallFailCauseNetworkTerm.BINDING_PROCEDURE_TIMEOUT:
                        	cause = DisconnectCause.OMICRON_BINDING_TIMEOUT;
                        	break;
                        case DispatchCallFailCauseNetworkTerm.CROWD_NOT_FOUND:
                        	cause = DisconnectCause.CROWD_NOT_FOUND;
                        	break;
                        case DispatchCallFailCauseNetworkTerm.BAD_CROWD_VERSION:
                        	cause = DisconnectCause.BAD_CROWD_VERSION;
                        	break;
                        case DispatchCallFailCauseNetworkTerm.CROWD_BUSY_IN_ANOTHER_CALL:
                        	cause = DisconnectCause.CROWD_BUSY_IN_ANOTHER_CALL;
                        	break;
                        default:
                            cause = DisconnectCause.GENERAL_ERROR;
                            break;                    
                    }
                    break;                
                    
                case IdenCallFailCause.EIT_REQ_DENIED:
                	switch(errorGroup) {                	
                    	case DispatchCallFailCauseRcsServiceStatus.INACTIVE_SESS:
                    		cause = DisconnectCause.OUT_OF_SERVICE;
                    		break;
                    	case DispatchCallFailCauseRcsServiceStatus.NOT_AVAILABLE:
                    		cause = DisconnectCause.NOT_AVAILABLE;
                    		break;
                    	default:
                    		cause = DisconnectCause.GENERAL_ERROR;
                    		break;
                    }
                	// Denied requests always use the service-status class, whatever group matched.
                	detailedClass = IdenCallFailCause.CAT_RCS_SVC_STATUS;
                	break;
                default:
                	// An unknown class yields no detailed cause, since CAT_NONE selects
                	// INVALID_DETAILED_DISCONNECT_CAUSE below.
                	cause = DisconnectCause.UNDEFINED;
                	detailedClass = IdenCallFailCause.CAT_NONE;
                	break;
            }
            
        } else {
        	// Non-system sources leave mRemoteDisconnectCause unchanged and build the detailed
        	// cause from class 0 and the default group 1.
        	cause = DisconnectCause.GENERAL_ERROR;
        	detailedClass = 0;
        }
        
        // high byte: detailed class, low byte: error group
        if(detailedClass != IdenCallFailCause.CAT_NONE){
        	// E.g. class 0x12 and group 0x34 give 0x1234; the group fits the low byte because it
        	// was masked with 0xFF or is the default 1.
        	detailedCause = (detailedClass << 8) | errorGroup;
        } else {
        	detailedCause = IdenCallFailCause.INVALID_DETAILED_DISCONNECT_CAUSE;
        }

        // Only Omicron private calls and call alerts downgrade the target; the capability is
        // written only when it is currently set.
        if(tryNonOmicron && technology == Dispatch.Technology.OMICRON && 
        		(this instanceof PrivateCallConnection || this instanceof CallAlertConnection)){
        	OLog.e(LOG_TAG, "updating to non-omicron");
        		if(capabilityManager.isTargetOmicronCapable(getAddress())) {
        			capabilityManager.setTargetOmicronCapable(getAddress(), false);	
        		}
        }

        // Full-duplex private calls are excluded, so only half-duplex private calls and call
        // alerts add to the target's failure count.
        if(tryFailOmicron && technology == Dispatch.Technology.OMICRON && 
        		((this instanceof PrivateCallConnection && !((PrivateCallConnection)this).isFullDuplex()) || this instanceof CallAlertConnection)){
        	capabilityManager.increaseOmicronFailCount(getAddress());
        }
    }    

    /**
     * Passes the freshly computed cause field into onDisconnect, which writes it back and runs the
     * teardown.
     */
    void onRemoteDisconnect(int causeCode) {
    	setRemoteDisconnectCause(causeCode) ;
    	onDisconnect(cause);
    }
    
    void onDisconnect(DisconnectCause cause) {
        // The cause is overwritten on every call, even after the connection is already
        // disconnected.
        this.cause = cause;
        
        if(cause == DisconnectCause.LOCAL) {
        	mRemoteDisconnectCause = DispatchCallFailCauseNetworkTerm.NORMAL_END_OF_CALL;
        }
        
        // Guards the teardown so notifications, pings and the extended session start happen once
        // per connection; index -1 takes it out of the tracker's list position.
        if (!disconnected) {
            index = -1;
            disconnected = true;
            OLog.d(LOG_TAG, "[IdenDispatchConn] onDisconnect: cause=" + cause);
            OLog.customerKpi("[IdenDispatchConn] onDisconnect: cause=" + cause, technology);
            owner.phone.notifyDispatchDisconnect(this);
            
            if (parent != null) {
            	parent.connectionDisconnected(this);
            }
            
            // Once the call ends, incoming calls on the other technology are unmasked and the
            // in-call ping gives way to the session ping.
            owner.phone.maskIncomingDispatchCallOnAlternativeTech(technology, false);
            owner.phone.stopSandPing(SandPinger.SRC_IN_CALL);
            owner.phone.startSandPing(SandPinger.SRC_SESSION, SandPinger.DEFAULT_SESSION_TIMER); //20 seconds
			owner.startExtendedDispatchSession();
        }
        // Runs outside the guard, so every call releases the lock if it is still held.
        releaseWakeLock() ;
    }

	public boolean isNewIncomingConnection() {
		return isNewIncomingConnection;
	}

	/**
	 * Package-private setter for clearing the new-incoming mark; nothing in this class calls it.
	 */
	void setIsNewIncomingConnection(boolean isNewIncomingConnection) {
		this.isNewIncomingConnection = isNewIncomingConnection;
	}
	
	private void createWakeLock(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
        	mPartialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Omega");
        }
	}

	private void acquireWakeLock() {
		mPartialWakeLock.acquire();
	}

	private void releaseWakeLock() {
		// Synchronizes on the lock and checks isHeld, so a repeated disconnect skips the release
		// instead of releasing an unheld lock.
		synchronized (mPartialWakeLock) {
			if (mPartialWakeLock.isHeld()) {
				mPartialWakeLock.release();
			}
		}
	}
	
	public String toString() {
        return "IDC: [address="  + getAddress() + "callState=" + getState() + "]";
    }
}
