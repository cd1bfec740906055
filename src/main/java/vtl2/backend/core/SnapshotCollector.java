/*
 * Stores snapshots in registration order so they can be fetched by index and counted.
 */
package vtl2.backend.core;

import java.util.ArrayList;

import vtl2.backend.core.data_structures.Snapshot;

public class SnapshotCollector {

	private ArrayList<Snapshot> snapshots;

	public SnapshotCollector() {
		this.snapshots = new ArrayList<Snapshot>();
	}

	public void registerSnapshot(Snapshot snapshot) {
		this.snapshots.add(snapshot);
	}

	public Snapshot getSnapshotById(int id) {
		return this.snapshots.get(id);
	}

	public int getNumSnapshots() {
		return this.snapshots.size();
	}

	/**
	 * Checks the three-part key on the first snapshot only, so at least one snapshot must be
	 * registered; with none, get(0) throws IndexOutOfBoundsException.
	 */
	public boolean containsKeyset(String[] keyset) {
		return this.snapshots.get(0).getDataStorage().hasProperty(keyset[0], keyset[1], keyset[2]);
	}
}
