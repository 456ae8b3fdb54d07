package unnamed;

final class IdleGuard extends MultiselectableList
{

  protected final boolean handleKeyRepeated(Triple keyeventtriple) {

    // Repeated keys are ignored in modes 2 and 3
    switch(getMode())
    {
		// Modes 2 and 3 return false without passing repeats to the superclass.
		case 2:
		case 3:
			return false;
  
    default:
      return super.handleKeyRepeated(keyeventtriple);
    }
  }
}
