/*
 * Holds one scheduled activity as a type plus a start and an end time, keeps the start no later
 * than the end, and reports changes to its own observers. Setters only record change flags in the
 * ObservableAdaptee, and nothing is sent until notifyObservers is called. It also observes the
 * DomainModel it is given. A current-time change marks the time remaining as changed, and a
 * data-availability change marks that flag, each followed by an immediate notification. The
 * constructor registers with the model, so dispose must be called to drop that registration.
 */
package se.galvilor.stoneridge.dds.android.model;

import java.util.Date;

import se.galvilor.stoneridge.dds.android.util.DDSTimeUtil;

/**
 * High level domain object representing an activity with a given start and end time
 * (i.e {@link se.galvilor.stoneridge.dds.android.model.DDSActivityType#OTHER_WORK}
 * starting 12:00 and ending 12:30). All times are contained in {@link Date} objects.
 */
public final class DDSActivity implements IObservable<DDSActivity>, IObserver<DomainModel>
{
    /**
     * Each flag uses its own bit, so several can be combined in one change set.
     */
    public static final int CHANGE_FLAG_START_TIME = 1 << 0;
    public static final int CHANGE_FLAG_END_TIME = 1 << 1;
    public static final int CHANGE_FLAG_ACTIVITY_TYPE = 1 << 2;
    public static final int CHANGE_FLAG_TIME_REMAINING = 1 << 3;
    public static final int CHANGE_FLAG_IS_DATA_AVAILABLE = 1 << 4;

    // Observable implementation
    private final ObservableAdaptee<DDSActivity> mObservableAdaptee;

    /**
     * Both Date objects are changed in place and never handed out; the getters return clones so
     * callers cannot alter the interval.
     */
    private final Date mStartTime;
    private final Date mEndTime;
    private final DomainModel mDomainModel;

    private DDSActivityType mDDSActivityType;

    /**
     * Constructor.
     *
     * @param pDomainModel The model from which the time and availability information will be retrieved.
     */
    public DDSActivity(final DomainModel pDomainModel)
    {
        mObservableAdaptee = new ObservableAdaptee<>();

        if(pDomainModel == null)
        {
            throw new IllegalArgumentException("domainModel cannot be null.");
        }

        mDomainModel = pDomainModel;
        // A new activity spans the widest interval a Date can hold until real times are set.
        mStartTime = new Date(Long.MIN_VALUE);
        mEndTime = new Date(Long.MAX_VALUE);
        mDDSActivityType = DDSActivityType.AVAILABLE_OTHER_WORK;

        mDomainModel.registerObserver(this);
    }

    public void dispose()
    {
        mDomainModel.unregisterObserver(this);
    }

    public DDSActivityType getDDSActivityType()
    {
        return mDDSActivityType;
    }

    public void setDDSActivityType(final DDSActivityType pDDSActivityType)
    {
        if(pDDSActivityType == null)
        {
            throw new IllegalArgumentException("ddsActivityType cannot be null.");
        }

        // Setting the current type again records no change.
        if(!mDDSActivityType.equals(pDDSActivityType))
        {
            mDDSActivityType = pDDSActivityType;
            mObservableAdaptee.setChanged(CHANGE_FLAG_ACTIVITY_TYPE);
        }
    }

    public Date getStartTime()
    {
        return (Date) mStartTime.clone();
    }

    public void setStartTime(final Date pStartTime)
    {
        if(pStartTime == null)
        {
            throw new IllegalArgumentException("startTime cannot be null");
        }
        setStartTime(pStartTime.getTime());
    }

    public void setStartTime(final long pStartTimeMills)
    {
        if(mStartTime.getTime() != pStartTimeMills)
        {
            // Clamps rather than throws: with an end of 12:30, asking for a start of 13:00 stores
            // 12:30, giving a zero-length activity.
            if(mEndTime.getTime() < pStartTimeMills)
            {
                mStartTime.setTime(mEndTime.getTime());
            }
            else
            {
                mStartTime.setTime(pStartTimeMills);
            }

            // The flag is set whenever the requested value differed from the stored one, even if
            // clamping leaves the stored value as it was.
            mObservableAdaptee.setChanged(CHANGE_FLAG_START_TIME);
        }
    }

    public Date getEndTime()
    {
        return (Date) mEndTime.clone();
    }

    public void setEndTime(final Date pEndTime)
    {
        if(pEndTime == null)
        {
            throw new IllegalArgumentException("endTime cannot be null");
        }
        setEndTime(pEndTime.getTime());
    }

    public void setEndTime(final long pEndTimeMills)
    {
        if(mEndTime.getTime() != pEndTimeMills)
        {
            // Mirrors the start clamp: an end before the start is moved to the start.
            if(mStartTime.getTime() > pEndTimeMills)
            {
                mEndTime.setTime(mStartTime.getTime());
            }
            else
            {
                mEndTime.setTime(pEndTimeMills);
            }

            mObservableAdaptee.setChanged(CHANGE_FLAG_END_TIME);
            // Time remaining is computed from the end time, so it is flagged as well.
            mObservableAdaptee.setChanged(CHANGE_FLAG_TIME_REMAINING);
        }
    }

    public void setTime(final Date pStartTime, final Date pEndTime)
    {
        if(pStartTime == null)
        {
            throw new IllegalArgumentException("startTime cannot be null");
        }

        if(pEndTime == null)
        {
            throw new IllegalArgumentException("endTime cannot be null");
        }

        setTime(pStartTime.getTime(), pEndTime.getTime());
    }

    public void setTime(final long pStartTimeMills, final long pEndTimeMills)
    {
        // Unlike the single setters, this throws instead of clamping and judges the new pair on
        // its own. Moving 12:00-12:30 to 13:00-13:30 one setter at a time would clamp the start to
        // 12:30, but here both values are stored as given. An equal start and end is allowed.
        if(pStartTimeMills > pEndTimeMills)
        {
            throw new IllegalArgumentException("Activity end time cannot be before start time.");
        }

        if(mStartTime.getTime() != pStartTimeMills)
        {
            mStartTime.setTime(pStartTimeMills);
            mObservableAdaptee.setChanged(CHANGE_FLAG_START_TIME);
        }

        if(mEndTime.getTime() != pEndTimeMills)
        {
            mEndTime.setTime(pEndTimeMills);
            mObservableAdaptee.setChanged(CHANGE_FLAG_END_TIME);
            mObservableAdaptee.setChanged(CHANGE_FLAG_TIME_REMAINING);
        }
    }

    /**
     * @return The duration of the activity in minutes.
     */
    public int getDuration()
    {
        // A negative difference is reported as 0.
        return Math.max(DDSTimeUtil.diffMinutes(mStartTime, mEndTime), 0);
    }

    /**
     * @return The number of minutes remaining until the activity ends or {@code 0} if the activity has already ended.
     */
    public int getTimeRemainingUntilEnd()
    {
        // Measured from the model's current time, so it shrinks as that time advances and stays at
        // 0 once the end has passed.
        return Math.max(DDSTimeUtil.diffMinutes(mDomainModel.getCurrentDDSTime(), mEndTime), 0);
    }

    /**
     * @return {@code true} if the domain model is currently in a state where its data is available.
     */
    public boolean isDataAvailable()
    {
        return mDomainModel.isDataAvailable();
    }

    @Override
    public void registerObserver(final IObserver<DDSActivity> pObserver)
    {
        mObservableAdaptee.registerObserver(pObserver);
    }

    @Override
    public void unregisterObserver(final IObserver<DDSActivity> pObserver)
    {
        mObservableAdaptee.unregisterObserver(pObserver);
    }

    @Override
    public void unregisterAllObservers()
    {
        mObservableAdaptee.unregisterAllObservers();
    }

    @Override
    public void notifyObservers()
    {
        mObservableAdaptee.notifyObservers(this);
    }

    @Override
    public void update(final DomainModel pObservable, final int pChangeSet)
    {
        // Each matching flag notifies separately, so a change set carrying both flags notifies
        // observers twice.
        if(ObserverUtility.changeSetContainsFlags(pChangeSet, DomainModel.CHANGE_FLAG_CURRENT_TIME))
        {
            mObservableAdaptee.setChanged(CHANGE_FLAG_TIME_REMAINING);
            notifyObservers();
        }

        if(ObserverUtility.changeSetContainsFlags(pChangeSet, DomainModel.CHANGE_FLAG_IS_DATA_AVAILABLE))
        {
            mObservableAdaptee.setChanged(CHANGE_FLAG_IS_DATA_AVAILABLE);
            notifyObservers();
        }
    }

    @Override
    public String toString()
    {
        final StringBuilder lSB = new StringBuilder();
        // The dates are printed with Date.toString, which uses the default time zone.
        lSB.append(mDDSActivityType);
        lSB.append(" [");
        lSB.append(mStartTime);
        lSB.append(" - ");
        lSB.append(mEndTime);
        lSB.append("]");

        return lSB.toString();
    }

    /**
     * Copies only the type and the interval, not the model or the observers. setTime is used so
     * the copy is not clamped against pTo's old interval, and pTo's observers hear nothing until
     * its notifyObservers is called.
     */
    public static void copy(final DDSActivity pFrom, final DDSActivity pTo)
    {
        if(pFrom == null || pTo == null)
        {
            throw new IllegalArgumentException();
        }

        pTo.setDDSActivityType(pFrom.getDDSActivityType());
        pTo.setTime(pFrom.getStartTime(), pFrom.getEndTime());
    }
}
