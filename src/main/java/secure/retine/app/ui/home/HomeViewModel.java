/*
 * An empty ViewModel that adds no state or behaviour to its lifecycle base class.
 */
package secure.retine.app.ui.home;

import androidx.lifecycle.ViewModel;

public class HomeViewModel extends ViewModel {
}
