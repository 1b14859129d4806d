/*
 * Gathers the app's shared constants: broadcast intent action names, custom activity result codes,
 * invoice status codes, and small enums for customers, swipe directions, toast styles,
 * adjustments, location types, route lists and send steps. Two enums convert to and from an int
 * bit field, and one converts to and from an int ID, so those values can be stored as plain
 * numbers and rebuilt later. Everything here is a constant or a static method, so no state is
 * shared and calls can come in any order.
 */
package com.zalrafen.classes;

import android.app.Activity;

import java.util.EnumSet;
import java.util.Set;

public class Enumerations
{
    public static final String DeviceVersion = "2025.7.0";

    // Standard Dialog Result Values
    public class ZalrafenAction
    {
        /**
         * Intent action strings, with a matching success and fail action for each of the SEND and
         * SERVICE requests; a receiver only responds if its filter matches these strings exactly.
         */
        public final static String SEND_INTENT = "com.zalrafen.custom.intent.action.SEND";
        public final static String SERVICE_INTENT = "com.zalrafen.custom.intent.action.SERVICE";
        public final static String SEND_SUCCESS = "com.zalrafen.custom.intent.action.send.success";
        public final static String SERVICE_SUCCESS = "com.zalrafen.custom.intent.action.service.success";
        public final static String SEND_FAIL = "com.zalrafen.custom.intent.action.send.fail";
        public final static String SERVICE_FAIL = "com.zalrafen.custom.intent.action.service.fail";
        public final static String REFRESH_MESSAGE_LIST = "com.zalrafen.custom.intent.action.refreshmessages";
        public final static String REFRESH_HOME_LIST = "com.zalrafen.custom.intent.action.refreshhomelist";
        // Below Android 13 the app's receivers take this signature permission, held by this app alone
        public final static String OWN_BROADCAST_PERMISSION = "com.zalrafen.permission.OWN_BROADCAST";
        // RetrieveRealTime Intent(s)
        public final static String RETRIEVE_REALTIME_INTENT = "com.zalrafen.custom.intent.action.RETRIEVE_REALTIME";
        /**
         * These are the result actions for the realtime retrieval request above and follow the
         * same success and fail pattern.
         */
        public final static String RETRIEVE_REALTIME_SUCCESS = "com.zalrafen.custom.intent.action.retrieve_realtime.success";
        public final static String RETRIEVE_REALTIME_FAIL = "com.zalrafen.custom.intent.action.retrieve_realtime.fail";
        // Misc.
        public static final int RESULT_OK = Activity.RESULT_OK,
                RESULT_CANCEL = Activity.RESULT_CANCELED,
                RESULT_CLOSE = Activity.RESULT_FIRST_USER + 1,
                RESULT_QUIT = Activity.RESULT_FIRST_USER + 2;
    }

    public class InvoiceStatus
    {
        /**
         * Invoice statuses are stored as plain ints, and any value other than these four has no
         * named constant.
         */
        public static final int UNSETTLED = 0,
                ACCEPTED = 1,
                CREDITED = 2,
                REDATED = 3;
    }

    public enum CustList
    {
        /**
         * None is declared first, so its ordinal is 0; inserting or reordering constants shifts
         * the ordinal of every constant after the change.
         */
        None,
        AAA,
        AceBeaumont,
        Acme_Laundry,
        ALinenConnection,
        Allen,
        AmericanLinen,
        Appeara,
        BayTowel,
        Budget,
        CadillacUniform,
        Churchill,
        CityLaundering,
        CleanRentalService,
        Continental,
        Crown,
        CleanUniform,
        CrownULS,
        Doritex,
        Eagle,
        Economy,
        Falveys,
        FirstClass,
        GeneralLinenService,
        Gorman,
        Hughes,
        Ideal,
        IronCity,
        Jolicoeur,
        Logans,
        LoopLinen,
        Macintosh,
        Maurers,
        Mickeys,
        Millers,
        ModelCoverall,
        ModelLinen,
        Monarch,
        Morgan,
        Olympic,
        Paramount,
        PlusLinen,
        Plymate,
        Progress_Linen,
        Quintex,
        Roscoe,
        ServiceUniform,
        Sitex,
        SnoWhiteLinen,
        Sparkle,
        SuperiorLs,
        TripleD,
        Tipton,
        UnitedLinen,
        Universal,
        VogueLinen,
        WalkerTowel,
        Wildman,
        Yosemite,
        Ziker
    }

    public enum SwipeDirection
    {
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    public enum ToastStyles
    {
        Default,
        Green,
        Red
    }

    public enum AdjustmentType
    {
        EVEN,
        UP,
        DOWN
    }

    public enum MvLocationType
    {
        /**
         * Each type carries an int equal to its declaration position; getValue returns it and
         * getLocationType reverses it.
         */
        NORMAL(0),
        INVOICE(1),
        STARTDELIVERY(2),
        ENDDELIVERY(3),
        SETCUSTOMERLOCATION(4)
        ;

        private final int value;

        MvLocationType(final int newValue)
        {
            value = newValue;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Any ID outside 1 to 4, including 0 and negatives, falls to NORMAL, so getLocationType(7)
         * returns NORMAL and does not fail.
         */
        public static MvLocationType getLocationType(int valueID)
        {
            MvLocationType ret;
            switch (valueID)
            {
                case 1:
                    ret = INVOICE;
                    break;
                case 2:
                    ret = STARTDELIVERY;
                    break;
                case 3:
                    ret = ENDDELIVERY;
                    break;
                case 4:
                    ret = SETCUSTOMERLOCATION;
                    break;
                default:
                    ret = NORMAL;
            }
            return ret;
        }
    }

    public enum RouteListTypes
    {
        RouteStart,
        RouteEnd,
        CustomerStart
    }

    // Bit-flag options, convertible to and from an int bit field
    public static enum DirectSaleTaxOptions
    {
        /**
         * Each option owns a single bit, from Loss in bit 0 to Discount in bit 9, so a field uses
         * at most the low ten bits.
         */
        Loss(1 << 0),
        Abuse(1 << 1),
        Replacements(1 << 2),
        NOG(1 << 3),
        StopMinimum(1 << 4),
        EnergyCharge(1 << 5),
        EnvironmentalCharge(1 << 6),
        HandlingCharge(1 << 7),
        OtherCharge(1 << 8),
        Discount(1 << 9)
        ;

        private final int value;
        DirectSaleTaxOptions(final int newValue)
        {
            value = newValue;
        }
        /**
         * Collects every option whose bit is set in bitField and ignores bits above bit 9; for
         * example, 5 (binary 101) yields Loss and Replacements, and 0 yields an empty set.
         */
        public static EnumSet<DirectSaleTaxOptions> getOptions(int bitField)
        {
            EnumSet<DirectSaleTaxOptions> options = EnumSet.noneOf(DirectSaleTaxOptions.class);
            for (DirectSaleTaxOptions option : DirectSaleTaxOptions.values())
            {
                if ((option.value & bitField) == option.value)
                {
                    options.add(option);
                }
            }
            return options;
        }
        /**
         * ORs the options' bits together, so {Loss, Replacements} gives 1 | 4 = 5 and an empty set
         * gives 0.
         */
        public static int getValue(Set<DirectSaleTaxOptions> options)
        {
            int retValue = 0;
            for (DirectSaleTaxOptions opt : options)
            {
                retValue = retValue | opt.value;
            }
            return retValue;
        }
    }


    // Bit-flag options, convertible to and from an int bit field
    public static enum ItemTaxOptions
    {
        /**
         * Bit positions differ from DirectSaleTaxOptions (Abuse is bit 2 here but bit 1 there), so
         * a bit field built with one enum cannot be decoded with the other.
         */
        Loss(1 << 0),
        URI(1 << 1),
        Abuse(1 << 2),
        Replacements(1 << 3),
        ANC(1 << 4),
        EnvironmentalCharge(1 << 5),
        OtherCharge(1 << 6)
        ;

        private final int value;
        ItemTaxOptions(final int newValue)
        {
            value = newValue;
        }
        /**
         * Uses the same bit test as DirectSaleTaxOptions.getOptions over bits 0 to 6; for example,
         * 6 (binary 110) yields URI and Abuse.
         */
        public static EnumSet<ItemTaxOptions> getOptions(int bitField)
        {
            EnumSet<ItemTaxOptions> options = EnumSet.noneOf(ItemTaxOptions.class);
            for (ItemTaxOptions option : ItemTaxOptions.values())
            {
                if ((option.value & bitField) == option.value)
                {
                    options.add(option);
                }
            }
            return options;
        }
        /**
         * getValue(getOptions(n)) returns n with bits above bit 6 dropped, so 130 comes back as 2.
         */
        public static int getValue(Set<ItemTaxOptions> options)
        {
            int retValue = 0;
            for (ItemTaxOptions opt : options)
            {
                retValue = retValue | opt.value;
            }
            return retValue;
        }
    }


    public enum SendStartPoint
    {
        /**
         * Constants are declared from Start to Finish, and ordinal() follows that order, so
         * inserting a step renumbers every later one.
         */
        Start,
        CheckPreviousDeliveriesEnded,
        CheckRouteEnded,
        Confirm,
        CheckBuild,
        CheckInvoiceSettlement,
        MileageEntry,
        RealTimeAccept,
        Finish
    }
}
