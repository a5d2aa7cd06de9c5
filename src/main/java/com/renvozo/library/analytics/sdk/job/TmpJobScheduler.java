/*
 * Holds jobs in a list until takeOver hands them to a real scheduler: front jobs first, in list
 * order, then the rest in the order they were posted, after which the list is emptied. Each
 * entry's delay doubles as a marker, -1 for a plain post and -2 for a front post.
 */
package com.renvozo.library.analytics.sdk.job;

import java.util.ArrayList;
import java.util.List;

class TmpJobScheduler implements JobScheduler, JobScheduleTransfer {

    private static final int ACTION_POST = -1;
    private static final int ACTION_POST_AT_FRONT = -2;

    @Override
    public void post(Runnable runnable) {
        entities.add(new Entity(runnable));
    }

    @Override
    public void postAtFront(Runnable runnable) {
        entities.add(new Entity(runnable, ACTION_POST_AT_FRONT));
    }

    @Override
    public void post(Runnable runnable, long delay) {
        entities.add(new Entity(runnable, delay));
    }

    @Override
    public void remove(Runnable runnable) {
        try {
            // Entities are equal when their runnables are, so this probe matches entries of every
            // kind; each pass removes one match until none is left.
            Entity target = new Entity(runnable);
            while (entities.remove(target)) ;
        } catch (Exception e) {
            // Ignore
        }
    }

    private final List<Entity> entities = new ArrayList<Entity>();

    @Override
    public void takeOver(JobScheduler scheduler) {
        int limit = entities.size();
        int index = 0;
        // Removing shifts later entries down, so index and limit step back: for [front a, post b,
        // front c], a and c go to postAtFront and only b stays.
        while (index < limit) {
            Entity entity = entities.get(index);
            if (entity.delay == ACTION_POST_AT_FRONT) {
                scheduler.postAtFront(entity.runnable);
                entities.remove(index);
                --index;
                --limit;
            }
            ++index;
        }

        for (Entity entity : entities) {
            if (entity.delay == ACTION_POST) {
                scheduler.post(entity.runnable);
            } else {
                scheduler.post(entity.runnable, entity.delay);
            }
        }
        entities.clear();

    }

    private static class Entity {
        final Runnable runnable;
        final long delay;

        Entity(Runnable runnable) {
            this.runnable = runnable;
            this.delay = ACTION_POST;
        }

        Entity(Runnable runnable, long delay) {
            this.runnable = runnable;
            this.delay = delay;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Entity
                    && runnable.equals(((Entity) o).runnable);
        }
    }
}
