/*
 * Tracks which sources currently mask each service, and tells the command interface only when a
 * service flips between masked and unmasked. Each matrix entry is a bit set of sources, and a
 * service counts as masked while its entry is nonzero. The constructor registers the tracker with
 * the command interface. isMasked maps a single-bit service identifier to its index.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCommandsInterface;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.OmicronStates;
import com.motorola.ptt.frameworks.logger.OLog;

public class ServiceMaskTracker {
   private static final String TAG = ServiceMaskTracker.class.getSimpleName();

   final DispatchCommandsInterface mDcm;
   /**
    * Only indices 0 to 7 are ever changed, because maskServices walks 8 bits.
    */
   final int[] serviceMaskMatrix = new int[13];
   final Dispatch.Technology mTech;

   ServiceMaskTracker(DispatchCommandsInterface dcm, Dispatch.Technology tech) {
      mDcm = dcm;
      mDcm.setServiceMaskTracker(this);
      mTech = tech;
   }

   /**
    * Each bit i of setIdentifier selects service i, and src selects the bit recorded in that
    * service's entry. E.g. (0b101, true, 2) sets bit 4 in entries 0 and 2, and calls
    * maskService(1, true) and maskService(4, true) for whichever was zero before. A second source
    * masking an already masked service changes only the entry, so no call is made.
    */
   void maskServices(int setIdentifier,boolean isMasked, int src) {
      int _mask = 1 << src;
      for (int i = 0; i < 8; i ++) {
         int _bit = 1 << i;
         // Bits above 7 in setIdentifier are ignored.
         if ((setIdentifier & _bit) > 0) {
            boolean _wasMasked = serviceMaskMatrix[i] > 0;
            if (isMasked) {
               serviceMaskMatrix[i] |= _mask;
            } else {
               serviceMaskMatrix[i] &= ~_mask;
            }
            boolean _isMasked = serviceMaskMatrix[i] > 0;
            if (_wasMasked != _isMasked) {
               mDcm.maskService(_bit, _isMasked);
            }
         }
      }
   }

   /**
    * Throws IllegalArgumentException for any value other than the listed single-bit services.
    */
   public boolean isMasked(int identifier) {
      // Each service identifier is a single bit; its index in the matrix is the bit position
      int _setIndex = 0;
      switch (identifier) {
         case ServiceMask.INCOMING_CALL_ALERT:
            _setIndex = ServiceMask._INDEX_INCOMING_CALL_ALERT;
            break;
         case ServiceMask.OUTGOING_CALL_ALERT:
            _setIndex = ServiceMask._INDEX_OUTGOING_CALL_ALERT;
            break;
         case ServiceMask.INCOMING_PRIVATE_CALL:
            _setIndex = ServiceMask._INDEX_INCOMING_PRIVATE_CALL;
            break;
         case ServiceMask.OUTGOING_PRIVATE_CALL:
            _setIndex = ServiceMask._INDEX_OUTGOING_PRIVATE_CALL;
            break;
         case ServiceMask.INCOMING_GROUP_CALL:
            _setIndex = ServiceMask._INDEX_INCOMING_GROUP_CALL;
            break;
         case ServiceMask.OUTGOING_GROUP_CALL:
            _setIndex = ServiceMask._INDEX_OUTGOING_GROUP_CALL;
            break;
         case ServiceMask.INCOMING_CROWD_CALL:
     	 	_setIndex = ServiceMask._INDEX_INCOMING_CROWD_CALL;
            // Only logs, and only while the crowd call is masked outside the start-call request
            // state; the returned result is the same either way.
            if (serviceMaskMatrix[_setIndex] > 0) {
               if (OmicronStates.getOmicronCurrentState() != OmicronStates.CC_OMICRON_START_CALL_REQ_STATE) {
               OLog.i(TAG, "isMasked: Incoming crowd call service masked with " +
                     serviceMaskMatrix[_setIndex]);
               }
            }
            break;
         case ServiceMask.OUTGOING_CROWD_CALL:
     	 	_setIndex = ServiceMask._INDEX_OUTGOING_CROWD_CALL;
            break;
         default:
            throw new IllegalArgumentException("invalid service: " + identifier);
      }
      return serviceMaskMatrix[_setIndex] > 0;
   }
}
