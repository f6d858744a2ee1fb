/*
 * Decides, per SharePoint object, which checks must pass before the object is fetched. The
 * constructor builds one extension-pattern validator and one regex-pattern validator for each
 * configured web application, stored by its webApplicationUrl, and one size-limit validator shared
 * by all of them. Each check is a lambda that looks up its delegate by the object's web
 * application URL and then validates the object's id or size. validators() gives the base class a
 * supplier of either the regex check alone or the regex, size and extension checks, and each get()
 * on a supplier builds a new stream, which can be consumed only once.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.validation;

import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.common.ExtensionPatternValidator;
import com.ixsadex.fusion.connector.plugin.api.validation.common.RegexPatternValidator;
import com.ixsadex.fusion.connector.plugin.api.validation.common.SizeLimitValidator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.inject.Inject;

public class SharepointFetchInputValidator extends Validator.AbstractFetchInputValidator<SharepointObject> {

  private final SharepointConfig config;
  
  private final Map<String, ExtensionPatternValidator> extensionPatternMap;

  private final Map<String, RegexPatternValidator> regexPatternMap; 
  
  private final Supplier<Stream<Validator<SharepointObject, FetchInputValidationResult>>> commonValidators;

  private final Supplier<Stream<Validator<SharepointObject, FetchInputValidationResult>>> itemValidators;

  @Inject
  public SharepointFetchInputValidator(final SharepointConfig config) {

    this.config = config;
    
    extensionPatternMap = new ConcurrentHashMap<>();
    
    regexPatternMap = new ConcurrentHashMap<>();
    
    this
      .config
      .properties()
      .webApplications()
      .forEach(w -> {

        final ExtensionPatternValidator delegateExtValidator = new ExtensionPatternValidator(w);
        
        final RegexPatternValidator delegateRegexValidator = new RegexPatternValidator(w);
        
        // put overwrites, so if two web applications share a URL, the validators of the later one
        // replace those of the earlier one.
        extensionPatternMap.put(w.webApplicationUrl(), delegateExtValidator);
        
        regexPatternMap.put(w.webApplicationUrl(), delegateRegexValidator);
        
      });
    
    final SizeLimitValidator delegateSizeLimitValidator = new SizeLimitValidator(config.properties().sizeLimitProperties());
    
    final Validator<SharepointObject, FetchInputValidationResult> sizeLimitValidator = 
      
      (object) -> this.validateSizeOnFetchInput(delegateSizeLimitValidator, object);
      
    final Validator<SharepointObject, FetchInputValidationResult> extPatternValidator = 
        
        (object) -> this.extensionPatternMap.get(object.getWebApplicationUrl()).validate(object.getId());
    
    final Validator<SharepointObject, FetchInputValidationResult> regexPatternValidator = 
        
        (object) -> this.regexPatternMap.get(object.getWebApplicationUrl()).validate(object.getId());
          
    this.commonValidators = () -> Stream.of(regexPatternValidator);
    
    this.itemValidators = () -> Stream.of(regexPatternValidator, sizeLimitValidator, extPatternValidator);
    
  }
  
  private FetchInputValidationResult validateSizeOnFetchInput(
      final SizeLimitValidator delegateSizeLimitValidator,
      final SharepointObject input) {
    
    // Null input and null size both give an error result with no message. A size of zero or less
    // gives "too-small". Only a positive size, such as 1024, reaches the configured limit check.
    if (input == null) {
      
        return FetchInputValidationResult.builder().withErrors().build();
      
    } else if (input.getSize() == null) {
      
      return FetchInputValidationResult.builder().withErrors().build();
    
    } else if (input.getSize() <= 0) {

        return FetchInputValidationResult.builder().withErrors("too-small").build();
      
    } else {

        return delegateSizeLimitValidator.validate(input.getSize());
        
    }

  }
      
  @Override
  protected Supplier<Stream<Validator<SharepointObject, FetchInputValidationResult>>> validators(final SharepointObject input) {

    // Objects with a file run the checks in the order regex, size, extension; objects without one
    // get only the regex check.
    return input.getHasFile() ? itemValidators : commonValidators;
    
  }

}
