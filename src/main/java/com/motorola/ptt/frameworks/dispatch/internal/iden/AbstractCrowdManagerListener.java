/*
 * Gives each CrowdManagerListener callback declared here an empty body, so a subclass overrides
 * only the crowd events it needs and silently ignores the others. The six callbacks cover query
 * completion, the create and delete results, and crowd creation, deletion and update.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager.CrowdManagerException;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CrowdManager.CrowdManagerListener;

public abstract class AbstractCrowdManagerListener implements CrowdManagerListener {

    @Override
    public void onCrowdsQueryAllCompleted(CrowdManagerException exception) {
    }

    @Override
    public void onCreateCrowdResultReceived(String address, CrowdManagerException exception) {
    }

    @Override
    public void onDeleteCrowdResultReceived(String address, CrowdManagerException exception) {
    }

    @Override
    public void onCrowdCreated(String address, CrowdManagerException exception) {
    }

    @Override
    public void onCrowdDeleted(String address, CrowdManagerException exception) {
    }

    @Override
    public void onCrowdUpdated(String address, CrowdManagerException exception) {
    }

}
