/*
 * Defines the Dagger component tree for the app: SingletonC is the root, ActivityRetainedC and
 * ServiceC hang off it, ActivityC and ViewModelC hang off ActivityRetainedC, FragmentC and ViewC
 * hang off ActivityC, and ViewWithFragmentC hangs off FragmentC. Each parent reaches a child
 * through a small builder module that names the child in its subcomponents attribute and binds the
 * child's Builder to the matching Hilt builder interface. Hilt's component managers then ask for
 * those builders by interface type through the entry point interfaces each parent implements. The
 * injector interfaces a component implements decide which Android classes it can inject, and
 * modules listed on a component are visible to it and to every component below it.
 */
package com.evdanex.roadtravel.application;

import com.evdanex.roadtravel.basiclibrary.di.AuthModule;
import com.evdanex.roadtravel.basiclibrary.di.modules.DataStoreModule;
import com.evdanex.roadtravel.basiclibrary.di.modules.ImageModule;
import com.evdanex.roadtravel.basiclibrary.di.modules.LocationModule;
import com.evdanex.roadtravel.basiclibrary.di.modules.LoggerModule;
import com.evdanex.roadtravel.basiclibrary.di.modules.NetworkModule;
import com.evdanex.roadtravel.basiclibrary.di.modules.PaymentModule;
import com.evdanex.roadtravel.basiclibrary.di.modules.PermissionModule;
import com.evdanex.roadtravel.basiclibrary.di.modules.SpeechModule;
import com.evdanex.roadtravel.basiclibrary.di.modules.TestModule;
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseActivity_GeneratedInjector;
import com.evdanex.roadtravel.basiclibrary.mvvm.base.BaseFragment_GeneratedInjector;
import com.evdanex.roadtravel.basiclibrary.mvvm.di.MVVMModule;
import com.evdanex.roadtravel.ui.activities.aichat.AIChatActivity_GeneratedInjector;
import com.evdanex.roadtravel.ui.activities.aichat.AIChatViewModel_HiltModules;
import com.evdanex.roadtravel.ui.activities.city.CitySelectionActivity_GeneratedInjector;
import com.evdanex.roadtravel.ui.activities.city.viewmodel.CitySelectionViewModel_HiltModules;
import com.evdanex.roadtravel.ui.activities.favorite.FavoritePlansActivity_GeneratedInjector;
import com.evdanex.roadtravel.ui.activities.favorite.FavoritePlansViewModel_HiltModules;
import com.evdanex.roadtravel.ui.activities.feedback.FeedbackActivity_GeneratedInjector;
import com.evdanex.roadtravel.ui.activities.feedback.FeedbackViewModel_HiltModules;
import com.evdanex.roadtravel.ui.activities.login.LoginActivity_GeneratedInjector;
import com.evdanex.roadtravel.ui.activities.main.MainActivity_GeneratedInjector;
import com.evdanex.roadtravel.ui.activities.main.MainViewModel_HiltModules;
import com.evdanex.roadtravel.ui.activities.plan.PlanDetailsActivity_GeneratedInjector;
import com.evdanex.roadtravel.ui.activities.plan.PlanDetailsViewModel_HiltModules;
import com.evdanex.roadtravel.ui.fragments.home.HomeViewModel_HiltModules;
import com.evdanex.roadtravel.ui.fragments.message.MessageViewModel_HiltModules;
import com.evdanex.roadtravel.ui.fragments.profile.ProfileFragment_GeneratedInjector;
import com.evdanex.roadtravel.ui.fragments.profile.ProfileViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import dagger.hilt.android.scopes.ActivityRetainedScoped;
import javax.inject.Singleton;

/**
 * Holder for the nested component and module types; it carries no state of its own.
 */
public final class RoadTravelApplication_HiltComponents {
  /**
   * The private constructor keeps the holder from being instantiated; only its nested types are
   * used.
   */
  private RoadTravelApplication_HiltComponents() {
  }

  /**
   * Lists no modules and no injector interfaces, so it can only serve bindings inherited from
   * FragmentC and the components above it.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    /**
     * Reached through ViewWithFragmentCBuilderModule, which FragmentC installs, so a
     * view-with-fragment component can only be built inside a fragment component.
     */
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Installing ViewWithFragmentCBuilderModule makes ViewWithFragmentC its child. It injects
   * BaseFragment and ProfileFragment, and the FragmentEntryPoint lets fragments obtain the default
   * viewmodel factory.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements BaseFragment_GeneratedInjector,
      ProfileFragment_GeneratedInjector,
      FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    /**
     * Bound by FragmentCBuilderModule, which ActivityC installs, so a FragmentC always sits under
     * an ActivityC and sees that activity's bindings.
     */
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * A child of ActivityC via ViewCBuilderModule, so it sees activity-level bindings but not
   * fragment-level ones. It adds no modules or injectors of its own.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent,
      GeneratedComponent {
    /**
     * The activity component exposes this builder through ViewComponentBuilderEntryPoint so view
     * managers can create it.
     */
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Each BindsModule here pairs with the KeyModule of the same viewmodel on ActivityRetainedC.
   * Both lists name the same nine viewmodels, and HiltViewModelFactory builds viewmodels from the
   * providers this component exposes. A new viewmodel needs entries in both lists to be served.
   */
  @Subcomponent(
      modules = {
          AIChatViewModel_HiltModules.BindsModule.class,
          CitySelectionViewModel_HiltModules.BindsModule.class,
          FavoritePlansViewModel_HiltModules.BindsModule.class,
          FeedbackViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          HomeViewModel_HiltModules.BindsModule.class,
          MainViewModel_HiltModules.BindsModule.class,
          MessageViewModel_HiltModules.BindsModule.class,
          PlanDetailsViewModel_HiltModules.BindsModule.class,
          ProfileViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    // Bound by ViewModelCBuilderModule inside ActivityRetainedC, so every viewmodel component is a
    // child of the retained component and can use its scoped bindings, including the saved-state
    // module.
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Installs the builder modules for FragmentC and ViewC, so both become children of each activity
   * component. It injects BaseActivity and seven concrete activities, and its entry points let the
   * fragment and view managers fetch their builders.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements BaseActivity_GeneratedInjector,
      AIChatActivity_GeneratedInjector,
      CitySelectionActivity_GeneratedInjector,
      FavoritePlansActivity_GeneratedInjector,
      FeedbackActivity_GeneratedInjector,
      LoginActivity_GeneratedInjector,
      MainActivity_GeneratedInjector,
      PlanDetailsActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    // Bound by ActivityCBuilderModule, which ActivityRetainedC installs, so an activity component
    // can only be created under an existing retained component.
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  @Subcomponent(
      modules = {
          AIChatViewModel_HiltModules.KeyModule.class,
          CitySelectionViewModel_HiltModules.KeyModule.class,
          FavoritePlansViewModel_HiltModules.KeyModule.class,
          FeedbackViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          HomeViewModel_HiltModules.KeyModule.class,
          MainViewModel_HiltModules.KeyModule.class,
          MessageViewModel_HiltModules.KeyModule.class,
          PlanDetailsViewModel_HiltModules.KeyModule.class,
          ProfileViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Bound by ActivityRetainedCBuilderModule in SingletonC, and exposed through the
    // retained-component builder entry point that SingletonC implements.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * A child of SingletonC via ServiceCBuilderModule with no modules of its own, so services see
   * only application-wide bindings.
   */
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent,
      GeneratedComponent {
    /**
     * SingletonC exposes this builder through ServiceComponentBuilderEntryPoint so the service
     * manager can create it.
     */
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  @Component(
      modules = {
          ApplicationContextModule.class,
          AuthModule.class,
          DataStoreModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          ImageModule.class,
          LocationModule.class,
          LoggerModule.class,
          MVVMModule.class,
          NetworkModule.class,
          PaymentModule.class,
          PermissionModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          SpeechModule.class,
          TestModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements RoadTravelApplication_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Each builder module works the same way: the subcomponents attribute makes the child's Builder
   * injectable in the component that installs the module. FragmentC installs this one.
   */
  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  /**
   * ActivityC installs this module, so FragmentC is created per activity component.
   */
  @dagger.Module(
      subcomponents = FragmentC.class
  )
  interface FragmentCBuilderModule {
    /**
     * Serves FragmentC.Builder to code that asks for FragmentComponentBuilder.
     */
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  /**
   * ActivityC installs this module, so views get components tied to their activity.
   */
  @dagger.Module(
      subcomponents = ViewC.class
  )
  interface ViewCBuilderModule {
    /**
     * Serves ViewC.Builder to code that asks for ViewComponentBuilder.
     */
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  /**
   * ActivityRetainedC installs this module, so ViewModelC is created beneath the retained
   * component.
   */
  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    /**
     * Serves ViewModelC.Builder to code that asks for ViewModelComponentBuilder.
     */
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  /**
   * ActivityRetainedC installs this module, so each ActivityC is a child of a retained component.
   */
  @dagger.Module(
      subcomponents = ActivityC.class
  )
  interface ActivityCBuilderModule {
    /**
     * Serves ActivityC.Builder to code that asks for ActivityComponentBuilder.
     */
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  /**
   * SingletonC installs this module, so the retained component is a child of the root.
   */
  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    /**
     * Serves ActivityRetainedC.Builder to code that asks for ActivityRetainedComponentBuilder.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  /**
   * SingletonC installs this module, so services get components directly under the root.
   */
  @dagger.Module(
      subcomponents = ServiceC.class
  )
  interface ServiceCBuilderModule {
    /**
     * Serves ServiceC.Builder to code that asks for ServiceComponentBuilder.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }
}
