package unnamed;

/**
 * Has no value for a load not yet started.
 */
public enum LoadState
{
	LOADING, LOADED, ERROR //Enum for determining current state of data loading
}
