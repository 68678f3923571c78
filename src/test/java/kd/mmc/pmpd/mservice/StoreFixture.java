/*
 * Test helper: starts the stand-in's entity store from a data file written from JSON with single
 * quotes, and reads its records back.
 */
package kd.mmc.pmpd.mservice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class StoreFixture {

    private StoreFixture() {
    }

    public static void seed(String json) throws IOException {
        Path file = Files.createTempFile("pmpd-store", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        System.setProperty("pmpd.data", file.toString());
        EntityStore.clear();
    }

    public static List<DynamicObject> all(String entity) {
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(entity, new QFilter[0]).values());
    }
}
