/*
 * Stand-in for the host platform's PermissionControlType: the apps an entity is published to.
 */
package kd.bos.entity;

import java.util.List;

public class PermissionControlType {

    private final List<String> publishApps;

    public PermissionControlType(List<String> publishApps) {
        this.publishApps = publishApps;
    }

    public List<String> getPublishApps() {
        return publishApps;
    }
}
