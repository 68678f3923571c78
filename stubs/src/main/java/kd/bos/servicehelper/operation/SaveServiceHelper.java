/*
 * Stand-in for the host platform's SaveServiceHelper: writes copies of the objects into the
 * stand-in's entity store, which writes its data file.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntityStore;

public class SaveServiceHelper {

    public static void save(DynamicObject[] objects) {
        EntityStore.save(objects);
    }

    public static void update(DynamicObject[] objects) {
        EntityStore.save(objects);
    }
}
