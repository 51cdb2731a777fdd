/*
 * Callbacks for road data changes in a level; RoadChangeNotifier passes each broadcast to every
 * registered listener.
 */
package net.syralia.roadweaver.persistence.api;

import java.util.Collection;

import net.minecraft.server.level.ServerLevel;

public interface RoadChangeListener {

    void onChunksChanged(ServerLevel level, Collection<Long> changedCenters);

    void onPlansInvalidated(ServerLevel level);

    void onLevelCleared(ServerLevel level);

    void onAllCleared();

}
