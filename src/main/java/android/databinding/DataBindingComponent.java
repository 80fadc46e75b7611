package android.databinding;

// The data-binding compiler generates this interface; the project has no binding adapters, so it
// is empty.
public interface DataBindingComponent {
}
