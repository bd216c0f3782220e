/*
 * Checks the generated data binding mapper: it lists the baseAdapters mapper first and the
 * filepicker mapper second. For the review layout it returns no binder from either overload,
 * layout id 0 for its tag, and no BR name for id 1.
 */
package jp.gartenia.android.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.databinding.DataBinderMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataBinderMapperImplTest {

    @Test
    public void listsBothLibraryMappersAndBindsNoLayoutOfItsOwn() {
        DataBinderMapperImpl mapper = new DataBinderMapperImpl();
        List<DataBinderMapper> dependencies = mapper.collectDependencies();
        // get(0) and get(1) pin the order of the list as well as its contents.
        assertEquals(androidx.databinding.library.baseAdapters.DataBinderMapperImpl.class, dependencies.get(0).getClass());
        assertEquals(ir.androidexception.filepicker.DataBinderMapperImpl.class, dependencies.get(1).getClass());
        View view = new View(RuntimeEnvironment.getApplication());
        assertNull(mapper.getDataBinder(null, view, jp.gartenia.android.screenshot_trial.R.layout.review));
        assertNull(mapper.getDataBinder(null, new View[0], jp.gartenia.android.screenshot_trial.R.layout.review));
        assertEquals(0, mapper.getLayoutId("layout/review_0"));
        assertNull(mapper.convertBrIdToString(1));
    }
}
