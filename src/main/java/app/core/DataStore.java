/*
 * Holds a JSON object for JsonStorage and queues save, flush and delete work on the executor given
 * at construction. Each task receives this store, so it can read or replace the data through
 * getData and setData.
 */
package app.core;

import java.util.HashSet;

import org.json.JSONObject;

public class DataStore implements JsonStorage.JsonSource {

    public JSONObject data;
    public final TaskExecutor executor;

    public DataStore(TaskExecutor executor) {
        this.executor = executor;
    }

    @Override
    public JSONObject getData() {
        return this.data;
    }

    @Override
    public void setData(JSONObject data) {
        this.data = data;
    }

    public void saveRecord(JSONObject keys, HashSet source, long timestamp) {
        executor.execute(new SaveDataTask(this, source, keys, timestamp));
    }

    public void flush() {
        executor.execute(new FlushTask(this));
    }

    public void deleteRecord(JSONObject keys, HashSet source, long timestamp) {
        executor.execute(new DeleteTask(this, source, keys, timestamp));
    }
}
