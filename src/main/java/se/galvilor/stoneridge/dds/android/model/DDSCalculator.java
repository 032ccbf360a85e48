package se.galvilor.stoneridge.dds.android.model;

/**
 * Turns RDI values into domain model state. Call canBeUsed first, because calculate throws when
 * the values are not supported.
 */
public interface DDSCalculator
{
    /**
     * Calculate the {@link DomainModel} state based on the given RDI values.
     *
     * @param pRDIValues The values used to calculate the domain model state.
     *
     * @throws se.galvilor.stoneridge.dds.android.model.CalculatorCannotBeUsedException The calculator cannot be used. You should check {@link se.galvilor.stoneridge.dds.android.model.DDSCalculator#canBeUsed(se.galvilor.stoneridge.dds.android.model.RDIValues)}
     */
    void calculate(RDIValues pRDIValues) throws CalculatorCannotBeUsedException;

    /**
     * @param pRDIValues The values that will be used to calculate the domain model state.
     *
     * @return {@code true} if the calculator can be used to calculate the given values.
     */
    boolean canBeUsed(RDIValues pRDIValues);

}
