package org.melrera.linkvpn.logic.imc;

/**
 * Assessment result of the IMC/IMV exchange, as charon reports it to updateImcState.
 */
public enum ImcState
{
    UNKNOWN(0),
    ALLOW(1),
    BLOCK(2),
    ISOLATE(3);

    private final int mValue;

    ImcState(int value)
    {
        mValue = value;
    }

    /**
     * Returns null for a value that has no state.
     */
    public static ImcState fromValue(int value)
    {
        for (ImcState state : ImcState.values())
        {
            if (state.mValue == value)
            {
                return state;
            }
        }
        return null;
    }
}
