/*
 * One step of a calculation, run against a shared context; TerminalState is a shared marker whose
 * calculate always throws.
 */
package se.galvilor.stoneridge.dds.android.model.calculations;

public interface CalculationState {
   public static final CalculationState TerminalState = new CalculationState() {
      @Override
      public void calculate(CalculationContext context) {
         throw new UnsupportedOperationException("TerminalState should never be invoked.");
      }
   };

   public void calculate(CalculationContext calculationContext);
}
