/*
 * Pairs a fixed alias and priority with a drive time that can change. Entries are made through
 * Builder, and only the package can change the drive time, as PriorityTable.updateEntry does.
 */
package se.galvilor.stoneridge.dds.android.model.calculations;

/**
 * The drive time remaining under one limit, with the priority that ranks the limit.
 */
public final class PriorityTableEntry {

   /**
    * Declaration order is the iteration order of PriorityTable's EnumMap, so reordering these
    * changes which of two fully tied entries is picked.
    */
   public enum Alias {
      TIME_FOR_WT_BREAK,
      WEEKLY_WORK_TIME,
      TIME_FOR_BREAK,
      MAX_DAILY_DRIVE_TIME,
      TWO_WEEKLY_DRIVING_TIME,
      WEEKLY_DRIVING_TIME,
      START_OF_DAILY_REST,
      START_OF_WEEKLY_REST
   }

   private final Alias alias;
   private final int priority;
   /**
    * The only mutable field, changed through the package-private setter.
    */
   private int driveTimeRemaining;

   private PriorityTableEntry(Alias alias, int priority, int driveTimeRemaining) {
      this.alias = alias;
      this.priority = priority;
      this.driveTimeRemaining = driveTimeRemaining;
   }

   public static Builder builder() {
      return new Builder();
   }

   public Alias getAlias() {
      return alias;
   }

   public int getPriority() {
      return priority;
   }

   public int getDriveTimeRemaining() {
      return driveTimeRemaining;
   }

   void setDriveTimeRemaining(int driveTimeRemaining) {
      this.driveTimeRemaining = driveTimeRemaining;
   }

   public static final class Builder {
      private Alias alias;
      private int priority;
      private int driveTimeRemaining;

      private Builder() {}

      public Builder setAlias(Alias alias) {
         this.alias = alias;
         return this;
      }

      public Builder setPriority(int priority) {
         this.priority = priority;
         return this;
      }

      public Builder setDriveTimeRemaining(int driveTimeRemaining) {
         this.driveTimeRemaining = driveTimeRemaining;
         return this;
      }

      /**
       * Priority and drive time default to 0 when not set; only a missing alias is rejected.
       */
      public PriorityTableEntry build() {
         if (alias == null) {
            throw new IllegalStateException("alias cannot be null");
         }
         return new PriorityTableEntry(alias, priority, driveTimeRemaining);
      }
   }
}
