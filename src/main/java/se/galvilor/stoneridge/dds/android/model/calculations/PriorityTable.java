/*
 * Holds at most one PriorityTableEntry per alias and tells which entry binds. Callers add entries
 * once and change drive times with updateEntry. clearEntryWithMinimalDriveTimeAndMaximalPriority
 * removes the binding entry, so the next call finds the one after it.
 */
package se.galvilor.stoneridge.dds.android.model.calculations;

import java.util.EnumMap;
import java.util.Map;

/**
 * One entry per limit. The binding limit is the one with the least drive time left; among equal
 * drive times the largest priority number wins.
 */
public final class PriorityTable {

   /**
    * EnumMap gives one slot per alias and iterates in the enum's declaration order, which decides
    * ties of equal drive time and equal priority.
    */
   private final Map<PriorityTableEntry.Alias, PriorityTableEntry> entries = new EnumMap<>(PriorityTableEntry.Alias.class);

   public boolean containsEntry(PriorityTableEntry.Alias alias) {
      return entries.containsKey(alias);
   }

   public void addEntry(PriorityTableEntry entry) {
      // A second entry for an alias is refused rather than overwriting the first; updateEntry is
      // the way to change a present entry's drive time.
      if (entries.containsKey(entry.getAlias())) {
         throw new IllegalArgumentException("Entry already present: " + entry.getAlias());
      }
      entries.put(entry.getAlias(), entry);
   }

   /**
    * Changes only the drive time; the priority is kept.
    */
   public void updateEntry(PriorityTableEntry.Alias alias, int driveTimeRemaining) {
      PriorityTableEntry entry = entries.get(alias);
      if (entry == null) {
         throw new IllegalArgumentException("No entry for " + alias);
      }
      entry.setDriveTimeRemaining(driveTimeRemaining);
   }

   public PriorityTableEntry getEntryByAlias(PriorityTableEntry.Alias alias) {
      return entries.get(alias);
   }

   public int getMinimalDriveTime() {
      return getMinimalDriveTimeAmongAliases(PriorityTableEntry.Alias.values());
   }

   public int getMinimalDriveTimeAmongAliases(PriorityTableEntry.Alias[] aliases) {
      // Stays Integer.MAX_VALUE when none of the given aliases has an entry, so an empty table
      // yields Integer.MAX_VALUE.
      int minimum = Integer.MAX_VALUE;
      for (PriorityTableEntry.Alias alias : aliases) {
         PriorityTableEntry entry = entries.get(alias);
         if (entry != null) {
            minimum = Math.min(minimum, entry.getDriveTimeRemaining());
         }
      }
      return minimum;
   }

   /**
    * @return the largest priority number among the entries with the minimal drive time, 0 when
    * the table is empty.
    */
   public int getMaximalPriorityForMinimalDriveTime() {
      PriorityTableEntry entry = getEntryWithMinimalDriveTimeAndMaximalPriority();
      return entry == null ? 0 : entry.getPriority();
   }

   public void clearEntryWithMinimalDriveTimeAndMaximalPriority() {
      PriorityTableEntry entry = getEntryWithMinimalDriveTimeAndMaximalPriority();
      if (entry != null) {
         entries.remove(entry.getAlias());
      }
   }

   /**
    * Example: A at 30 minutes with priority 2, B at 30 with priority 5 and C at 45 with priority 9
    * give a minimum of 30, so B wins and C's higher priority does not count. With equal priorities
    * the strict comparison keeps the entry met first. An empty table gives null.
    */
   private PriorityTableEntry getEntryWithMinimalDriveTimeAndMaximalPriority() {
      int minimum = getMinimalDriveTime();
      PriorityTableEntry result = null;
      for (PriorityTableEntry entry : entries.values()) {
         if (entry.getDriveTimeRemaining() == minimum && (result == null || entry.getPriority() > result.getPriority())) {
            result = entry;
         }
      }
      return result;
   }
}
