/*
 * Converts between entities and the type id strings kept in EntitySnapshot: id reads an entity's
 * type id during capture, and spawn rebuilds an entity from that id at an anchor-relative
 * position.
 */
package com.bramevik.minegit.storage;

import com.bramevik.minegit.model.EntitySnapshot;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_7923;

final class EntityTypeHelper {
	private EntityTypeHelper() {
	}

	static String id(class_1297 entity) {
		return class_7923.field_41177.method_10221(entity.method_5864()).toString();
	}

	/**
	 * Creates the entity from its stored type id and does nothing if creation yields null;
	 * otherwise it places the entity at the anchor plus the stored offsets, with its yaw and
	 * pitch, before adding it.
	 */
	static void spawn(class_3218 world, class_2338 anchor, EntitySnapshot snapshot) {
		class_1299<?> type = class_7923.field_41177.method_63535(class_2960.method_60654(snapshot.entityType()));
		class_1297 entity = type.method_5883(world, class_3730.field_16462);
		if (entity == null) {
			return;
		}
		entity.method_5808(
			anchor.method_10263() + snapshot.x(),
			anchor.method_10264() + snapshot.y(),
			anchor.method_10260() + snapshot.z(),
			snapshot.yaw(),
			snapshot.pitch()
		);
		world.method_8649(entity);
	}
}
