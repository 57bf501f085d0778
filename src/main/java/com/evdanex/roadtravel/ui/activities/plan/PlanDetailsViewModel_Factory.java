/*
 * Builds PlanDetailsViewModel instances for the dependency graph. create wraps a PlanRepository
 * provider. Each get call takes a repository from that provider and hands it to newInstance, which
 * calls the constructor directly.
 */
package com.evdanex.roadtravel.ui.activities.plan;

import com.evdanex.roadtravel.ui.activities.plan.repository.PlanRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PlanDetailsViewModel_Factory implements Factory<PlanDetailsViewModel> {
  private final Provider<PlanRepository> planRepositoryProvider;

  private PlanDetailsViewModel_Factory(Provider<PlanRepository> planRepositoryProvider) {
    this.planRepositoryProvider = planRepositoryProvider;
  }

  @Override
  public PlanDetailsViewModel get() {
    // Each call builds a new ViewModel. Whether the repository is shared between ViewModels
    // depends on the provider's scope.
    return newInstance(planRepositoryProvider.get());
  }

  public static PlanDetailsViewModel_Factory create(Provider<PlanRepository> planRepositoryProvider) {
    return new PlanDetailsViewModel_Factory(planRepositoryProvider);
  }

  /**
   * Static so callers holding a repository can construct the ViewModel without a factory instance.
   */
  public static PlanDetailsViewModel newInstance(PlanRepository planRepository) {
    return new PlanDetailsViewModel(planRepository);
  }
}
