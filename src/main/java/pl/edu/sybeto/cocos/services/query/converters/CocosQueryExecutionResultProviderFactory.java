/*
 * Creates a new result provider for each execution by asking the Spring bean factory for the
 * prototype-scoped provider bean. The execution is passed as the constructor argument, and the
 * repository is injected into each instance.
 */
package pl.edu.sybeto.cocos.services.query.converters;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQueryExecution;

@Component
public class CocosQueryExecutionResultProviderFactory {

    @Autowired
    private BeanFactory beanFactory;

    public CocosResultProvider getProvider(CocosQueryExecution execution) {
        return beanFactory.getBean(CocosQueryExecutionResultProvider.class, execution);
    }
}
